/*
 * Holds one blocked visitor as received from the server: the visitor's id, name and block reason,
 * plus the id, name and email of the agent who blocked them. Only the first three have getters.
 */
package com.quabero.quabero_livechat.blocked;

public class BlockedVisitor {
    private String blockedClientId;
    private String blockedName;
    private String reason;
    private String agentId;
    private String agentName;
    private String agentEmail;

    public BlockedVisitor(String blockedClientId, String blockedName, String reason, String agentId, String agentName, String agentEmail) {
        this.blockedClientId = blockedClientId;
        this.blockedName = blockedName;
        this.reason = reason;
        this.agentId = agentId;
        this.agentName = agentName;
        this.agentEmail = agentEmail;
    }

    public String getBlockedName() {
        return blockedName;
    }

    public String getReason() {
        return reason;
    }

    public String getBlockedClientId() {
        return blockedClientId;
    }
}
