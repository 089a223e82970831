#!/usr/bin/env python3
"""Does what Maven can't do for an Android app, before Maven runs (run from the project's root).

1. Maven puts no AAR on a class path, and many POMs name AAR-only artifacts without a type, so
   Maven asks for X.jar: each missing X.jar is made from the classes.jar of X.aar, round after
   round until dependency:resolve passes.
2. Android resources: Debian's aapt builds R.java (the app's and each library's package) and a
   resource apk from src/main/AndroidManifest.xml, src/main/res and every AAR's res; Robolectric
   finds them through target/android/test-config/com/android/tools/test_config.properties.
3. assets/tessdata: Debian's eng and ara Tesseract models; no registry or Debian package serves a
   7seg model, so a copy of the eng model stands in under that name.
"""
import glob, os, re, shutil, subprocess, sys, urllib.request, zipfile

REPO = os.environ.get('MAVEN_REPO_URL', 'https://repo.maven.apache.org/maven2')
M2 = os.path.expanduser(os.environ.get('M2_REPO', '~/.m2/repository'))
OUT = os.path.abspath('target/android')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
TESSDATA = '/usr/share/tesseract-ocr/5/tessdata'
MISSING = re.compile(r'([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)')


def mvn(*args):
    done = subprocess.run(['mvn', '-B', *args], capture_output=True, text=True)
    return done.returncode, done.stdout + done.stderr


def local(group, artifact, version, ext):
    return os.path.join(M2, *group.split('.'), artifact, version, f'{artifact}-{version}.{ext}')


def jar_from_aar(group, artifact, version):
    aar = local(group, artifact, version, 'aar')
    if not os.path.exists(aar):
        os.makedirs(os.path.dirname(aar), exist_ok=True)
        url = f"{REPO}/{group.replace('.', '/')}/{artifact}/{version}/{artifact}-{version}.aar"
        urllib.request.urlretrieve(url, aar + '.part')
        os.replace(aar + '.part', aar)
    jar = local(group, artifact, version, 'jar')
    with zipfile.ZipFile(aar) as z, open(jar, 'wb') as out:
        if 'classes.jar' in z.namelist():
            out.write(z.read('classes.jar'))
        else:
            zipfile.ZipFile(out, 'w').close()
    for stale in glob.glob(jar + '.lastUpdated'):
        os.remove(stale)


def resolve():
    for _ in range(30):
        code, log = mvn('dependency:resolve')
        if code == 0:
            return
        missing = {m for line in log.splitlines() if 'resolve' in line or 'find' in line
                   for m in MISSING.findall(line) if m[0] != 'com.ixvaria'}
        if not missing:
            sys.exit(log[-4000:])
        for coordinates in sorted(missing):
            print('AAR classes as jar:', ':'.join(coordinates))
            jar_from_aar(*coordinates)
    sys.exit('dependencies did not resolve')


def android_libraries():
    classpath = os.path.join(OUT, 'classpath.txt')
    code, log = mvn('dependency:build-classpath', '-Dmdep.outputFile=' + classpath)
    if code:
        sys.exit(log[-4000:])
    entries = open(classpath).read().strip().split(os.pathsep)
    for entry in entries:
        if entry.endswith('.aar') and entry[:-4] + '.jar' not in entries:
            print('declare in pom.xml without a type (its classes are off the class path):', entry)
    return sorted({e[:-4] + '.aar' for e in entries if os.path.exists(e[:-4] + '.aar')})


def fix_values(path):
    text = open(path, encoding='utf-8').read()
    fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    fixed = re.sub(r'<item name="android:lStar">[^<]*</item>', '', fixed)
    fixed = re.sub(r'\s*android:lStar="[^"]*"', '', fixed)
    fixed = re.sub(r'<attr name="android:lStar"\s*/>', '', fixed)
    if fixed != text:
        open(path, 'w', encoding='utf-8').write(fixed)


def extract(aar):
    name = os.path.basename(aar)[:-4]
    target = os.path.join(OUT, 'aar', name)
    shutil.rmtree(target, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        z.extractall(target, [n for n in z.namelist() if n.startswith('res/')])
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(target, 'res')
    for values in glob.glob(os.path.join(res, '*', '*.xml')):
        fix_values(values)
    return package, res if os.path.isdir(res) else None


def assets():
    merged = os.path.join(OUT, 'assets')
    shutil.rmtree(merged, ignore_errors=True)
    shutil.copytree('src/main/assets', merged)
    models = os.path.join(merged, 'tessdata')
    os.makedirs(models)
    for model in ('eng', 'ara'):
        shutil.copy(os.path.join(TESSDATA, model + '.traineddata'), models)
    shutil.copy(os.path.join(TESSDATA, 'eng.traineddata'), os.path.join(models, '7seg.traineddata'))
    return merged


def main():
    os.makedirs(OUT, exist_ok=True)
    resolve()
    packages, resources = [], ['src/main/res']
    for aar in android_libraries():
        package, res = extract(aar)
        if package != 'com.ixvaria' and package not in packages:
            packages.append(package)
        if res:
            resources.append(res)
    merged_assets = assets()
    r_dir = os.path.join(OUT, 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(OUT, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
               '-I', FRAMEWORK, '-A', merged_assets, '-J', r_dir, '-F', apk,
               '--extra-packages', ':'.join(packages)]
    for res in resources:
        command += ['-S', res]
    subprocess.run(command, check=True)
    config = os.path.join(OUT, 'test-config', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_merged_assets={merged_assets}\n"
                f"android_resource_apk={apk}\n"
                f"android_custom_package=com.ixvaria\n")


if __name__ == '__main__':
    main()
