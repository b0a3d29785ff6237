#!/usr/bin/env python3
"""Links the app's and its libraries' resources with Debian's aapt, for Robolectric.

Run by Maven (process-sources) from the project root. It
- unpacks each AAR that Maven copied to target/aars: classes into target/classes (test-only AARs
  into target/test-classes), res/ into a copy that framework-res.apk (API 29) can link;
- merges the assets (the app's and Capacitor's native-bridge.js);
- runs aapt, which writes target/resources.ap_ and the libraries' R classes;
- fails when aapt gives any resource that R.java names another number;
- writes the file Robolectric reads, and the stand-ins' TLS key and trust stores.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_NS = "http://schemas.android.com/apk/res/android"
BASE = os.getcwd()
TARGET = os.path.join(BASE, "target")
CAPACITOR = os.path.join(BASE, "node_modules/@capacitor/android/capacitor/src/main")
# The hostnames the code names, served by the stand-ins in stubs/.
STUB_HOSTS = ["www.app-portal.example", "www.flight-service.example", "www.airport-app.example",
              "maps.airport-app.example"]


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", dump))


def rewrite(text, known, local):
    """Makes one library XML file linkable against framework-res.apk."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', text)

    def styleable_attr(match):
        name = match.group(1)
        if name in known:
            return match.group(0)
        local.add(name)
        return '<attr name="%s"/>' % name
    text = re.sub(r'<attr\s+name="android:(\w+)"\s*/>', styleable_attr, text)
    text = re.sub(r'\s*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else "", text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", text)
    return text


def unpack(aar, classes, res_root, known, local):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as archive:
        package = ""
        if "AndroidManifest.xml" in archive.namelist():
            manifest = archive.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
        jars = [n for n in archive.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]
        for jar in jars:
            path = os.path.join(TARGET, "aar-jars", name + "-" + os.path.basename(jar))
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(archive.read(jar))
            with zipfile.ZipFile(path) as inner:
                for entry in inner.namelist():
                    if entry.endswith(".class") and not entry.startswith("META-INF/") and entry != "module-info.class":
                        inner.extract(entry, classes)
        res = [n for n in archive.namelist() if n.startswith("res/") and not n.endswith("/")]
        if res_root is None or not res:
            return package, None
        out_dir = os.path.join(res_root, name)
        for entry in res:
            path = os.path.join(out_dir, entry[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = archive.read(entry)
            if entry.endswith(".xml"):
                data = rewrite(data.decode("utf-8"), known, local).encode("utf-8")
            with open(path, "wb") as out:
                out.write(data)
        return package, out_dir


def r_java_ids():
    source = open(os.path.join(BASE, "src/main/java/tw/elvilix/airport/dev/R.java"), encoding="utf-8").read()
    ids, kind = {}, None
    for line in source.splitlines():
        match = re.search(r"class (\w+) \{", line)
        if match and match.group(1) != "R":
            kind = match.group(1)
        match = re.search(r"public static int (\w+) = (\d+);", line)
        if match:
            ids[(kind, match.group(1))] = int(match.group(2))
    return ids


def generated_ids(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        match = re.search(r"public static final class (\w+)", line)
        if match:
            kind = match.group(1)
        match = re.search(r"public static int (\w+)=0x([0-9a-f]+);", line)
        if match:
            ids[(kind, match.group(1))] = int(match.group(2), 16)
    return ids


def stores():
    folder = os.path.join(TARGET, "stubs")
    keystore, truststore = os.path.join(folder, "keystore.p12"), os.path.join(folder, "truststore.p12")
    if os.path.isfile(truststore):
        return
    os.makedirs(folder, exist_ok=True)
    san = ",".join("dns:" + host for host in STUB_HOSTS + ["localhost"])
    common = ["-storepass", "changeit", "-storetype", "PKCS12", "-noprompt"]
    subprocess.run(["keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=stand-ins", "-ext", "SAN=" + san,
                    "-keystore", keystore] + common, check=True)
    certificate = os.path.join(folder, "stubs.crt")
    subprocess.run(["keytool", "-exportcert", "-alias", "stubs", "-file", certificate, "-keystore", keystore] + common,
                   check=True)
    subprocess.run(["keytool", "-importcert", "-alias", "stubs", "-file", certificate, "-keystore", truststore]
                   + common, check=True)


def main():
    known = framework_attrs()
    local = set()
    classes, test_classes = os.path.join(TARGET, "classes"), os.path.join(TARGET, "test-classes")
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = ["com.getcapacitor.android"], []
    main_aars = sorted(os.listdir(os.path.join(TARGET, "aars/main")))
    for aar in main_aars:
        package, res = unpack(os.path.join(TARGET, "aars/main", aar), classes, res_root, known, local)
        if package:
            packages.append(package)
        if res:
            res_dirs.append(res)
    for aar in sorted(os.listdir(os.path.join(TARGET, "aars/test"))):
        if aar not in main_aars:
            unpack(os.path.join(TARGET, "aars/test", aar), test_classes, None, known, local)
    # A styleable's android: attribute that framework-res lacks becomes a local attribute, defined
    # once here unless a library defines it already.
    defined = set()
    for res in res_dirs:
        for folder, _, files in os.walk(res):
            for file in files:
                if "values" in folder and file.endswith(".xml"):
                    defined |= {re.search(r'name="(\w+)"', tag).group(1) for tag in re.findall(
                        r'<attr\b[^>]*\bformat="[^>]*>', open(os.path.join(folder, file)).read()) if 'name="' in tag}
    extra = os.path.join(res_root, "local-attrs", "values")
    os.makedirs(extra, exist_ok=True)
    with open(os.path.join(extra, "attrs.xml"), "w") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in sorted(local - defined):
            out.write('    <attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>\n' % name)
        out.write("</resources>\n")
    res_dirs.append(os.path.dirname(extra))

    assets = os.path.join(TARGET, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(BASE, "src/main/assets"), assets)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets, dirs_exist_ok=True)

    generated = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    manifest = os.path.join(BASE, "src/main/AndroidManifest.xml")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest,
               "-I", FRAMEWORK, "-A", assets, "-F", os.path.join(TARGET, "resources.ap_"), "-J", generated,
               "--extra-packages", ":".join(sorted(set(packages))),
               "-S", os.path.join(BASE, "src/main/res"), "-S", os.path.join(CAPACITOR, "res")]
    for res in res_dirs:
        command += ["-S", res]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + result.stdout + result.stderr)

    # The app's R.java stays the one compiled; aapt's R for the manifest package only checks it.
    app_r = os.path.join(generated, "tw/airport/connect/R.java")
    linked = generated_ids(app_r)
    wrong = [f"{kind}.{name}: R.java {value:#x}, aapt {linked.get((kind, name), 0):#x}"
             for (kind, name), value in r_java_ids().items() if linked.get((kind, name)) != value]
    shutil.rmtree(os.path.join(generated, "tw"))
    if wrong:
        sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))

    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write("android_merged_manifest=%s\n" % manifest)
        out.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        out.write("android_custom_package=tw.elvilix.airport.dev\n")
    stores()


if __name__ == "__main__":
    main()
