// Stub of the live-chat Socket.IO server that the app talks to, which can't be had here: a small
// working replacement, written from the app's own calls. It keeps a site, its agents, visitors,
// dialogs, messages, blocked visitors and shortcuts in memory, starting from a data file.
//   node server.js [port] [data file]      (port also from PORT; listens on 127.0.0.1)
// Namespaces: "/" for the operator app, "/visitor" for website visitors (their details in the
// handshake query), "/admin" standing in for the site owner's console.
const fs = require('fs');
const path = require('path');
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || process.env.PORT || 3300);
const data = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'data.json'), 'utf8'));
const site = data.site;
const agents = data.agents.map((a) => ({ ...a, socket: null, newVisitorNotices: false }));
const shortcuts = data.shortcuts;
const visitors = {};      // session id -> visitor
const visitsByClient = {}; // client id -> number of visits
const blocked = [];
let nextId = 100;

const httpServer = http.createServer();
const io = new Server(httpServer);

const now = () => new Date().toISOString();
const onlineAgents = () => agents.filter((a) => a.socket);
const toSite = (event, ...args) => onlineAgents().forEach((a) => a.socket.emit(event, ...args));
const agentOf = (socket) => agents.find((a) => a.socket === socket);
const isBlocked = (clientId) => blocked.some((b) => b.clientid === clientId);

function status(v) {
  if (isBlocked(v.clientId)) return 'blocked';
  if (v.agentId) return 'served';
  if (v.dialog) return 'incoming';
  return 'online';
}

function clientRows() {
  return Object.values(visitors).filter((v) => v.socket).map((v) => ({
    visits: v.visits, title: v.title, url: v.url, name: v.name, ip: v.ip,
    countryname: v.countryName, city: v.city, country: v.countryCode,
    timeon: String(Math.floor((Date.now() - v.since) / 1000)), sessionid: v.sessionId,
    status: status(v), browser: v.browser, os: v.os, id: v.clientId,
  }));
}

const pushClients = () => toSite('updateclients', site.id, clientRows());

function openDialog(v) {
  if (!v.dialog) v.dialog = { id: String(nextId++), agentId: v.agentId, messages: [] };
  return v.dialog;
}

// A chat goes to every agent of the site while nobody serves it, then to its agent alone.
function chatRecipients(v) {
  const served = agents.find((a) => a.agentId === v.agentId);
  return served ? [served].filter((a) => a.socket) : onlineAgents();
}

function addToChat(v, text, agentId) {
  const dialog = openDialog(v);
  dialog.messages.push({ agent: agentId || '0', text, date: now() });
  if (!agentId) {
    chatRecipients(v).forEach((a) => a.socket.emit('updatechat', v.sessionId, dialog.id, text, v.clientId, '', v.name, ''));
  }
}

function shortcutsFor(agent) {
  return shortcuts.filter((s) => s.type === 'global' || s.owner === agent.agentId)
    .map((s) => ({ ...s, owner: s.owner === agent.agentId ? '1' : '0' }));
}

function activeChatRows(agent) {
  const rows = [];
  Object.values(visitors).filter((v) => v.dialog && v.agentId === agent.agentId).forEach((v) => {
    v.dialog.messages.forEach((m) => rows.push({
      sesid: v.sessionId, clientname: v.name, clientid: v.clientId, dialogid: v.dialog.id,
      date: m.date, agent: m.agent, text: m.text,
    }));
  });
  return rows.length ? rows : 0;
}

// 33 positional values: [1] status, [9] site id, [12] plan, [20] agent id, [32] more settings.
function agentInfo(agent) {
  const info = new Array(33).fill('');
  info[0] = agent.agentId;
  info[1] = agent.status;
  info[2] = agent.name;
  info[3] = agent.email;
  info[4] = site.name;
  info[9] = site.id;
  info[12] = site.plan;
  info[20] = agent.agentId;
  info[32] = JSON.stringify({ ai_chat_left: site.aiChatsLeft });
  return info;
}

io.on('connection', (socket) => {
  let wantsActiveChats = false;

  socket.on('agentconnect', (os, username, password, forceConnect) => {
    const agent = agents.find((a) => a.username === username);
    if (!agent || agent.password !== password) return socket.emit('agentconnectresponse', 'wronguserpass');
    if (agent.disabled) return socket.emit('agentconnectresponse', 'userdisabled');
    if (agent.socket && agent.socket !== socket) {
      if (Number(forceConnect) !== 1) return socket.emit('agentconnectresponse', 'agentalreadylogin');
      agent.socket.emit('mustdisconnect');
    }
    agent.socket = socket;
    socket.emit('agentconnectresponse', 'ok');
    socket.emit('sendagentid', ...agentInfo(agent));
    socket.emit('sendshortcuts', shortcutsFor(agent));
    socket.emit('setchatsleft', site.chatsLeft);
    if (wantsActiveChats) socket.emit('sendactivechats', activeChatRows(agent));
  });

  // The app may ask before it has signed in; it is answered once it has.
  socket.on('sendactivechats', () => {
    const agent = agentOf(socket);
    if (agent) socket.emit('sendactivechats', activeChatRows(agent));
    else wantsActiveChats = true;
  });

  // Every other request needs a signed-in agent.
  const on = (event, handler) => socket.on(event, (...args) => {
    const agent = agentOf(socket);
    if (agent) handler(agent, ...args);
  });

  on('askclients', () => socket.emit('updateclients', site.id, clientRows()));

  on('askvisitordetails', (agent, sessionId) => {
    const v = visitors[sessionId];
    if (!v) return;
    socket.emit('sendvisitordetails', v.sessionId, v.clientId, v.name, v.phone, v.email, v.notes, v.os,
      v.browser, v.countryCode, v.url, v.title, v.ip, v.visits, isBlocked(v.clientId) ? '1' : '0', site.id,
      status(v), String(Math.floor((Date.now() - v.since) / 1000)), v.countryName, v.city);
  });

  on('agentstartchat', (agent, sessionId) => {
    const v = visitors[sessionId];
    if (!v || !v.socket || (v.agentId && v.agentId !== agent.agentId) || site.chatsLeft <= 0) return;
    if (!v.agentId) {
      site.chatsLeft -= 1;
      toSite('setchatsleft', site.chatsLeft);
    }
    v.agentId = agent.agentId;
    openDialog(v).agentId = agent.agentId;
    onlineAgents().filter((a) => a !== agent).forEach((a) => a.socket.emit('agent_serve_dialog', sessionId));
    v.socket.emit('agentjoined', agent.name);
    pushClients();
  });

  on('agentsendchat', (agent, sessionId, kind, text) => {
    const v = visitors[sessionId];
    if (!v || v.agentId !== agent.agentId) return;
    addToChat(v, text, agent.agentId);
    if (v.socket) v.socket.emit('message', { name: agent.name, text });
  });

  on('close_dialog', (agent, dialogId, sessionId) => {
    const v = visitors[sessionId];
    if (!v || !v.dialog || (v.agentId && v.agentId !== agent.agentId)) return;
    v.dialog = null;
    v.agentId = null;
    if (v.socket) v.socket.emit('chatclosed');
    pushClients();
  });

  on('blockvisitor', (agent, clientId, sessionId, reason) => {
    const v = visitors[sessionId];
    if (isBlocked(clientId)) return;
    blocked.push({ clientid: clientId, name: v ? v.name : 'Visitor', reason, agentid: agent.agentId,
      agentname: agent.name, agentemail: agent.email });
    if (v && v.dialog) addToChat(v, 'command:visitor_has_blocked');
    pushClients();
    toSite('sendblockedvisitors', blocked);
  });

  // The client ids come as one string, such as "[c101]" or "[c101,c102]".
  on('unblockvisitors', (agent, list) => {
    String(list).replace(/[[\]"]/g, '').split(',').map((id) => id.trim()).forEach((clientId) => {
      const index = blocked.findIndex((b) => b.clientid === clientId);
      if (index < 0) return;
      blocked.splice(index, 1);
      Object.values(visitors).filter((v) => v.clientId === clientId && v.dialog)
        .forEach((v) => addToChat(v, 'command:visitor_has_unblocked'));
    });
    pushClients();
    toSite('sendblockedvisitors', blocked);
  });

  on('askblockedvisitors', () => socket.emit('sendblockedvisitors', blocked));

  on('saveshortcut', (agent, id, title, text, type) => {
    const own = shortcuts.find((s) => s.id === id && s.owner === agent.agentId);
    if (own) Object.assign(own, { text, type });
    else if (!id) shortcuts.push({ id: String(nextId++), title, text, type, owner: agent.agentId });
    socket.emit('sendshortcuts', shortcutsFor(agent));
  });

  on('deleteshortcut', (agent, id) => {
    const index = shortcuts.findIndex((s) => s.id === id && s.owner === agent.agentId);
    if (index >= 0) shortcuts.splice(index, 1);
    socket.emit('sendshortcuts', shortcutsFor(agent));
  });

  on('setAgentStatus', (agent, value) => {
    agent.status = Number(value);
    toSite('updateagents', agents.map((a) => ({ agentid: a.agentId, status: a.status === 1 ? 'online' : 'offline' })));
  });

  on('setAiBotStatus', (agent, value) => {
    site.aiBotStatus = Number(value);
    toSite('aiBotStatus', site.aiBotStatus);
  });

  on('getAiBotStatus', () => {
    socket.emit('aiBotStatus', site.aiBotStatus);
    socket.emit('setaichatsleft', site.aiChatsLeft);
  });

  on('androidnewvisitornotif', (agent, value) => {
    agent.newVisitorNotices = Number(value) === 1;
  });

  on('operatorAndroidLogout', (agent) => {
    agent.socket = null;
  });

  socket.on('disconnect', () => {
    const agent = agentOf(socket);
    if (agent) agent.socket = null;
  });
});

io.of('/visitor').on('connection', (socket) => {
  const q = socket.handshake.query;
  let v = visitors[q.sessionId];
  if (v) {
    v.socket = socket;
    if (v.dialog) addToChat(v, 'command:visitor_has_returned');
  } else {
    const clientId = q.clientId || 'c' + nextId++;
    visitsByClient[clientId] = (visitsByClient[clientId] || 0) + 1;
    v = {
      sessionId: 's' + nextId++, clientId, name: q.name || 'Visitor', phone: q.phone || '',
      email: q.email || '', notes: q.notes || '', countryCode: String(q.countryCode || '').toLowerCase(),
      countryName: q.countryName || '', city: q.city || '', os: q.os || '', browser: q.browser || '',
      url: q.url || '', title: q.title || '', ip: socket.handshake.address, visits: visitsByClient[clientId],
      since: Date.now(), socket, agentId: null, dialog: null,
    };
    visitors[v.sessionId] = v;
    onlineAgents().filter((a) => a.newVisitorNotices).forEach((a) => a.socket.emit('newvisitor'));
  }
  socket.emit('session', { sessionId: v.sessionId, clientId: v.clientId });
  pushClients();

  socket.on('message', (text) => {
    if (isBlocked(v.clientId)) return;
    addToChat(v, text);
    pushClients();
  });

  socket.on('disconnect', () => {
    if (v.socket !== socket) return;
    v.socket = null;
    if (v.dialog) addToChat(v, 'command:visitor_has_gone');
    pushClients();
  });
});

io.of('/admin').on('connection', (socket) => {
  socket.on('setplan', (plan) => {
    site.plan = plan;
    toSite('updateSitePlan', plan);
  });
  socket.on('adminmessage', (text) => toSite('sendAdminMessage', text));
});

httpServer.listen(port, '127.0.0.1', () => console.log('chat server stub listening on 127.0.0.1:' + port));
