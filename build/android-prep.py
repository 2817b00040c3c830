#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run from exec-maven-plugin in generate-sources).

1. Fetches the AARs of build/aars.txt through a throwaway pom (one wildcard exclusion each, as their
   POMs pin clashing ranges), unzips them, and unzips their classes.jar and libs/*.jar into
   target/classes, which is on both class paths.
2. Runs aapt over src/main/res and the AARs' res: target/resources.ap_ and the libraries' R.java in
   target/generated-sources/r (the app's own R.java is hand-written and pinned by public.xml).
3. Writes Robolectric's test_config.properties so that it finds the manifest and resources.
Usage: android-prep.py <local maven repo> <maven home>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

repo, mvn_home = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
aar_dir = os.path.join(target, "aar")
listing = os.path.join(base, "build", "aars.txt")
coords = [l.strip() for l in open(listing) if l.strip() and not l.startswith("#")]
stamp = os.path.join(aar_dir, "done")

if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(listing):
    shutil.rmtree(aar_dir, ignore_errors=True)
    os.makedirs(aar_dir)
    deps = "".join(
        "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>aar</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        % tuple(c.split(":")) for c in coords)
    with open(os.path.join(aar_dir, "pom.xml"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId>'
                '<version>1</version><dependencies>%s</dependencies></project>' % deps)
    subprocess.run([os.path.join(mvn_home, "bin", "mvn"), "-q", "-B", "-f", os.path.join(aar_dir, "pom.xml"),
                    "-Dmaven.repo.local=" + repo,
                    "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies",
                    "-DoutputDirectory=" + os.path.join(aar_dir, "files")], check=True)
    for aar in sorted(glob.glob(os.path.join(aar_dir, "files", "*.aar"))):
        out = os.path.join(aar_dir, "x", os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(out)
        # aapt 1 reads ids only as <item type="id">, and knows no API 31 attribute android:lStar
        for xml in glob.glob(os.path.join(out, "res", "**", "*.xml"), recursive=True):
            text = open(xml, encoding="utf-8").read()
            fixed = "\n".join(l for l in text.replace("<id name=", '<item type="id" name=').split("\n")
                              if "android:lStar" not in l)
            if fixed != text:
                open(xml, "w", encoding="utf-8").write(fixed)
    open(stamp, "w").close()

classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)
extracted = sorted(glob.glob(os.path.join(aar_dir, "x", "*")))
for out in extracted:
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(classes)

packages, res_dirs = [], []
for out in extracted:
    m = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read())
    if m and m.group(1) not in packages:
        packages.append(m.group(1))
    if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--extra-packages", ":".join(packages),
       "-I", "/usr/share/android-framework-res/framework-res.apk", "-M", manifest,
       "-S", os.path.join(base, "src", "main", "res")]
for r in res_dirs:
    cmd += ["-S", r]
subprocess.run(cmd + ["-J", gen, "-F", apk], check=True)
os.remove(os.path.join(gen, "com", "syveza", "app", "R.java"))
core_r = os.path.join(gen, "androidx", "core", "R.java")
if os.path.exists(core_r):
    text = open(core_r, encoding="utf-8").read()
    if "ColorStateListItem_android_lStar" not in text:
        text = re.sub(r"(public static final int ColorStateListItem_lStar\s*=\s*\d+;)",
                      r"\1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;",
                      text, count=1)
        open(core_r, "w", encoding="utf-8").write(text)

cfg = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.syveza.app\n"
            % (manifest, apk))
