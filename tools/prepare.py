#!/usr/bin/env python3
"""Build step before the compile (run by Maven's exec plugin at generate-sources).

usage: prepare.py ANDROID_ALL_JAR
1. target/aar/*.aar (copied by maven-dependency-plugin) -> target/aar-x/<name>/: classes, res/, R.txt, manifest;
   all their classes into target/lib-classes (Maven puts no AAR on a class path).
2. src/main/res + the libraries' res -> Debian's aapt -> R.java for the app's R packages and every library
   package (one set of ids), and target/resources.ap_ for Robolectric; the R classes into target/r-classes.
3. target/classes starts anew each build with the library and R classes in it (the output folder is on
   both compilers' and the tests' class path).
4. target/test-config/com/android/tools/test_config.properties: Robolectric's resource APK and manifest.
5. target/staged-src: src/main/java less the files on excluded.txt.
Steps 1 and 2 are skipped while their inputs are unchanged.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
TOOLS = os.path.join(ROOT, 'tools')
FW = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'flipboard.core'
EXTRA_APP_PACKAGES = ['com.flipboard.ui.core']
android_all = sys.argv[1]


def digest(paths):
    h = hashlib.sha1()
    for p in paths:
        for root, dirs, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            dirs.sort()
            for f in sorted(files):
                fp = os.path.join(root, f)
                if os.path.isfile(fp):
                    h.update(fp.encode())
                    h.update(open(fp, 'rb').read())
    return h.hexdigest()


def stamp_ok(name, key):
    p = os.path.join(T, name + '.stamp')
    return os.path.exists(p) and open(p).read() == key


def write_stamp(name, key):
    open(os.path.join(T, name + '.stamp'), 'w').write(key)


def run(cmd, **kw):
    subprocess.run(cmd, check=True, **kw)


# 1. the libraries' classes and resources
aar_dir = os.path.join(T, 'aar')
aars = sorted(f for f in os.listdir(aar_dir) if f.endswith('.aar'))
X = os.path.join(T, 'aar-x')
LIB = os.path.join(T, 'lib-classes')
key = ' '.join('%s:%d' % (a, os.path.getsize(os.path.join(aar_dir, a))) for a in aars) + digest([__file__])
if not stamp_ok('libs', key):
    shutil.rmtree(X, ignore_errors=True)
    shutil.rmtree(LIB, ignore_errors=True)
    os.makedirs(LIB)
    seen = set()
    for a in aars:
        name = a[:-4]
        out = os.path.join(X, name)
        os.makedirs(out)
        with zipfile.ZipFile(os.path.join(aar_dir, a)) as z:
            for e in z.namelist():
                if e.startswith('res/') or e in ('R.txt', 'AndroidManifest.xml'):
                    z.extract(e, out)
            jars = [e for e in z.namelist() if e == 'classes.jar' or (e.startswith('libs/') and e.endswith('.jar'))]
            for j in jars:
                z.extract(j, out)
        for j in jars:
            with zipfile.ZipFile(os.path.join(out, j)) as cz:
                for e in cz.infolist():
                    if e.is_dir() or e.filename in seen or e.filename.startswith('META-INF/MANIFEST'):
                        continue
                    seen.add(e.filename)
                    cz.extract(e, LIB)
    write_stamp('libs', key)

# 2. resources: aapt
res_inputs = [os.path.join(ROOT, 'src/main/res'), os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
              os.path.join(ROOT, 'src/main/assets'), os.path.join(TOOLS, 'filter_res.py'),
              os.path.join(TOOLS, 'patch_r.py'), __file__]
rkey = key + digest([p for p in res_inputs if os.path.exists(p)])
RCLS = os.path.join(T, 'r-classes')
APK = os.path.join(T, 'resources.ap_')
if not stamp_ok('res', rkey):
    fw_attrs = os.path.join(T, 'fw-attrs.txt')
    dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True, check=True).stdout
    open(fw_attrs, 'w').write('\n'.join(sorted(set(re.findall(r'spec resource 0x[0-9a-f]+ android:attr/(\w+)', dump)))))
    resf = os.path.join(T, 'res-f')
    shutil.rmtree(resf, ignore_errors=True)
    libs_with_res = [os.path.join(X, n) for n in sorted(os.listdir(X))
                     if os.path.isdir(os.path.join(X, n, 'res')) and os.listdir(os.path.join(X, n, 'res'))]
    run([sys.executable, os.path.join(TOOLS, 'filter_res.py'), fw_attrs, resf] + libs_with_res,
        stderr=subprocess.DEVNULL)
    pkgs = set(EXTRA_APP_PACKAGES)
    for n in sorted(os.listdir(X)):
        d = os.path.join(X, n)
        has_r = os.path.exists(os.path.join(d, 'R.txt')) and os.path.getsize(os.path.join(d, 'R.txt')) > 0
        if has_r or os.path.isdir(os.path.join(resf, n, 'res')):
            m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read())
            pkgs.add(m.group(1))
    gen = os.path.join(T, 'gen-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    s_args = []
    for n in sorted(os.listdir(resf)):
        if os.path.isdir(os.path.join(resf, n, 'res')):
            s_args += ['-S', os.path.join(resf, n, 'res')]
    assets = os.path.join(ROOT, 'src/main/assets')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src/main/res')] + s_args + ['-I', FW]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', gen, '--custom-package', APP_PACKAGE, '--extra-packages', ':'.join(sorted(pkgs)), '-F', APK]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write('\n'.join(l for l in r.stderr.splitlines() if 'nothing matches overlay' not in l) + '\n')
        sys.exit(1)
    run([sys.executable, os.path.join(TOOLS, 'patch_r.py'), os.path.join(resf, 'dropped-styleable-attrs.txt'),
         android_all, gen], stderr=subprocess.DEVNULL)
    shutil.rmtree(RCLS, ignore_errors=True)
    os.makedirs(RCLS)
    rfiles = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', RCLS] + rfiles)
    write_stamp('res', rkey)

# 3. target/classes anew: library and R classes
CLS = os.path.join(T, 'classes')
shutil.rmtree(CLS, ignore_errors=True)
os.makedirs(CLS)
run(['cp', '-al', LIB + '/.', CLS + '/'])
run(['cp', '-al', RCLS + '/.', CLS + '/'])

# 4. Robolectric's build-system config
cfg = os.path.join(T, 'test-config/com/android/tools')
os.makedirs(cfg, exist_ok=True)
open(os.path.join(cfg, 'test_config.properties'), 'w').write(
    'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
    % (APK, os.path.join(ROOT, 'src/main/AndroidManifest.xml'), APP_PACKAGE))

# 5. the staged sources
SRC = os.path.join(ROOT, 'src/main/java')
STAGED = os.path.join(T, 'staged-src')
excluded = set()
ex = os.path.join(ROOT, 'excluded.txt')
if os.path.exists(ex):
    for line in open(ex):
        p = line.split(' # ')[0].strip()
        if p and not p.startswith('#'):
            excluded.add(os.path.normpath(os.path.join(ROOT, p)))
shutil.rmtree(STAGED, ignore_errors=True)
n = 0
for root, _, files in os.walk(SRC):
    for f in files:
        s = os.path.join(root, f)
        if s in excluded:
            continue
        d = os.path.join(STAGED, os.path.relpath(s, SRC))
        os.makedirs(os.path.dirname(d), exist_ok=True)
        shutil.copy2(s, d)
        n += 1
print('prepare: %d of the first commit\'s files staged, %d excluded' % (n, len(excluded)))
