#!/usr/bin/env python3
"""Android resource step of the Maven build, in place of Gradle's Android plugin.

Unpacks each AAR's classes into target/classes, compiles the AARs' res and the app's res with
Debian's aapt2, links them against Debian's framework-res.apk into target/resources.apk, writes
the R classes (the app's, and each library's with its own symbols) and Robolectric's test config.
The two committed R classes keep their numbers: their ids are pinned with --stable-ids.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, 'target')
WORK = os.path.join(TARGET, 'res-work')
R_OUT = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.quabero.quabero_livechat'
COMMITTED_R = ['src/main/java/androidx/cardview/R.java',
               'src/main/java/com/google/android/play/core/client/R.java']
# Resource folders for API 30 and up use attributes that the API 29 framework-res lacks.
NEWER_API = re.compile(r'-v(3\d|[4-9]\d)\b')


def aapt2(*args):
    subprocess.run(['aapt2', *args], check=True)


def inline_macros(res_dir):
    """aapt2 of Android 10 knows no <macro>: put each macro's value where it is used."""
    macros = {}
    files = glob.glob(os.path.join(res_dir, 'values*', '*.xml'))
    for name in files:
        text = open(name, encoding='utf-8').read()
        for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[key] = value.strip()
    if not macros:
        return
    pattern = re.compile(r'@macro/([A-Za-z0-9_.]+)')
    for name in glob.glob(os.path.join(res_dir, '*', '*.xml')):
        text = open(name, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        while pattern.search(new):
            new = pattern.sub(lambda m: macros[m.group(1)], new)
        if new != text:
            open(name, 'w', encoding='utf-8').write(new)


def lstar_package():
    """A tiny package "android" declaring attr lStar at its real id (API 31), for androidx.core."""
    src = os.path.join(WORK, 'lstar')
    os.makedirs(os.path.join(src, 'res', 'values'))
    with open(os.path.join(src, 'res', 'values', 'attrs.xml'), 'w') as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>')
    with open(os.path.join(src, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    aapt2('compile', '--dir', os.path.join(src, 'res'), '-o', os.path.join(src, 'res.zip'))
    apk = os.path.join(WORK, 'lstar.apk')
    aapt2('link', '--manifest',
          os.path.join(src, 'AndroidManifest.xml'), '-o', apk, os.path.join(src, 'res.zip'))
    return apk


def stable_ids():
    """Pins the ids of the committed R classes, e.g. style CardView_Dark as style/CardView.Dark."""
    path = os.path.join(WORK, 'stable-ids.txt')
    with open(path, 'w') as out:
        for name in COMMITTED_R:
            text = open(os.path.join(BASE, name), encoding='utf-8').read()
            for kind, body in re.findall(r'class (attr|color|dimen|style) \{(.*?)\n    \}', text, re.S):
                for field, value in re.findall(r'int (\w+) = (\d+);', body):
                    if kind == 'style':
                        field = field.replace('_', '.')
                    out.write('%s:%s/%s = 0x%08x\n' % (PACKAGE, kind, field, int(value)))
    return path


def library_r(package, symbols, app_symbols):
    """Writes package.R with the library's own symbols and the app's numbers for them."""
    classes = {}
    for line in symbols.splitlines():
        parts = line.split(' ', 3)
        if len(parts) >= 3 and (parts[1], parts[2]) in app_symbols:
            classes.setdefault(parts[1], []).append(app_symbols[(parts[1], parts[2])])
    folder = os.path.join(R_OUT, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as out:
        out.write('package %s;\n\npublic final class R {\n' % package)
        for kind, fields in sorted(classes.items()):
            out.write('    public static final class %s {\n%s    }\n' % (kind, ''.join(fields)))
        out.write('}\n')


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(R_OUT, ignore_errors=True)
    for folder in (WORK, R_OUT, os.path.join(TARGET, 'classes'), os.path.join(TARGET, 'tmp'),
                   os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')):
        os.makedirs(folder, exist_ok=True)

    overlays, libraries = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with z.open(entry) as jar, zipfile.ZipFile(jar) as classes:
                        members = [m for m in classes.namelist() if not m.startswith('META-INF/')]
                        classes.extractall(os.path.join(TARGET, 'classes'), members)
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')
                   and not NEWER_API.search(e.split('/')[1])]
            if not res:
                continue
            folder = os.path.join(WORK, name)
            z.extractall(folder, res)
            symbols = z.read('R.txt').decode('utf-8') if 'R.txt' in z.namelist() else ''
        inline_macros(os.path.join(folder, 'res'))
        compiled = os.path.join(WORK, name + '.zip')
        aapt2('compile', '--dir', os.path.join(folder, 'res'), '-o', compiled)
        overlays += ['-R', compiled]
        if package != 'androidx.cardview':
            libraries.append((package, symbols))

    app = os.path.join(WORK, 'app.zip')
    aapt2('compile', '--dir', os.path.join(BASE, 'src', 'main', 'res'), '-o', app)
    text_symbols = os.path.join(WORK, 'R.txt')
    apk = os.path.join(TARGET, 'resources.apk')
    aapt2('link', '-o', apk, '-I', FRAMEWORK, '-I', lstar_package(),
          '--manifest', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'),
          '--java', R_OUT, '--output-text-symbols', text_symbols, '--auto-add-overlay',
          '--stable-ids', stable_ids(), *overlays, '-R', app)

    app_symbols = {}
    for line in open(text_symbols, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        kind, field, value = parts[1], parts[2], parts[3]
        array = parts[0] == 'int[]'
        app_symbols[(kind, field)] = '        public static int%s %s = %s;\n' % ('[]' if array else '', field, value)
    for package, symbols in libraries:
        library_r(package, symbols, app_symbols)

    with open(os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
            os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), apk, PACKAGE))


if __name__ == '__main__':
    main()
