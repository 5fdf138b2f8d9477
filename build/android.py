#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (see README, Build).

  android.py resources MODULE ANDROID_ALL_JAR [ASSET...]
      Unpacks the AARs that maven-dependency-plugin copied to target/aars (test-aars) into
      target/classes (test-classes); builds the resource table with Debian's aapt from the module's
      res/ and the libraries' res/ (target/resources.ap_, target/R.txt); writes an R class for each
      library package, valued from the app's table (target/generated-sources/r); writes
      Robolectric's test_config.properties and robolectric-deps.properties.
  android.py apk MODULE ANDROID_ALL_JAR JAR...
      Dexes target/classes and the given jars with D8 and packs them with the resource table into
      target/<module's APK name>.apk.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aars, classes, work, skip=()):
    """Each AAR's classes.jar and libs/*.jar go into the classes folder; its res, R.txt and
    manifest stay under work/NAME. Returns those folders."""
    out = []
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if name in skip:
            continue
        folder = os.path.join(work, name[:-4])
        out.append(folder)
        if os.path.exists(folder + ".done"):
            continue
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            aar.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith("module-info.class") or entry.startswith("META-INF/versions"):
                        continue
                    z.extract(entry, classes)
        open(folder + ".done", "w").close()
    return out


def library_res(folder, copies):
    """A copy of a library's res/ with what aapt 1 refuses rewritten."""
    res = os.path.join(folder, "res")
    if not os.path.isdir(res):
        return None
    copy = os.path.join(copies, os.path.basename(folder))
    if os.path.isdir(copy):
        return copy
    shutil.copytree(res, copy)
    for root, _, files in os.walk(copy):
        if os.path.basename(root).startswith("values"):
            for f in files:
                path = os.path.join(root, f)
                text = open(path, encoding="utf-8").read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                fixed = fixed.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
                if fixed != text:
                    open(path, "w", encoding="utf-8").write(fixed)
    return copy


def symbols(path):
    """R.txt lines: (type, name) -> (java type, value)."""
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def library_r(folders, app_table, app_package, out):
    """One R class a library package: the symbols of its own R.txt, valued from the app's."""
    by_package = {}
    for folder in folders:
        rtxt = os.path.join(folder, "R.txt")
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if not (os.path.exists(rtxt) and os.path.exists(manifest)):
            continue
        package = package_of(manifest)
        if package != app_package:
            by_package.setdefault(package, set()).update(symbols(rtxt).keys())
    shutil.rmtree(out, ignore_errors=True)
    for package, keys in by_package.items():
        types = {}
        for kind, name in sorted(keys):
            if (kind, name) in app_table:
                java, value = app_table[(kind, name)]
                types.setdefault(kind, []).append(
                    "    public static final %s %s = %s;" % (java, name, value.replace("{", "new int[] {") if java == "int[]" else value))
        folder = os.path.join(out, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind, fields in types.items():
                f.write("  public static final class %s {\n%s\n  }\n" % (kind, "\n".join(fields)))
            f.write("}\n")


def resources(module, android_all, *assets):
    target = os.path.join(module, "target")
    manifest = os.path.join(module, "src", "main", "AndroidManifest.xml")
    app_package = package_of(manifest)
    folders = unpack(os.path.join(target, "aars"), os.path.join(target, "classes"), os.path.join(target, "aar"))
    runtime = os.listdir(os.path.join(target, "aars")) if os.path.isdir(os.path.join(target, "aars")) else []
    folders += unpack(os.path.join(target, "test-aars"), os.path.join(target, "test-classes"), os.path.join(target, "aar"), runtime)
    copies = [c for c in (library_res(f, os.path.join(target, "aar-res")) for f in folders) if c]

    asset_dir = os.path.join(target, "assets")
    os.makedirs(asset_dir, exist_ok=True)
    for asset in filter(None, assets):
        shutil.copy(asset, asset_dir)

    generated = os.path.join(target, "aapt")
    os.makedirs(generated, exist_ok=True)
    # API 29's framework-res (aapt's -I) has no foregroundServiceType "remoteMessaging" (API 34):
    # aapt gets a copy without it; Robolectric reads the manifest itself.
    aapt_manifest = os.path.join(target, "AndroidManifest.xml")
    with open(aapt_manifest, "w", encoding="utf-8") as f:
        f.write(open(manifest, encoding="utf-8").read().replace('android:foregroundServiceType="remoteMessaging"', ""))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", aapt_manifest, "-S", os.path.join(module, "src", "main", "res")]
    for copy in copies:
        command += ["-S", copy]
    command += ["-A", asset_dir, "-I", FRAMEWORK, "-J", generated,
                "--output-text-symbols", target, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(command, check=True)
    library_r(folders, symbols(os.path.join(target, "R.txt")), app_package,
              os.path.join(target, "generated-sources", "r"))

    tools = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(target, "resources.ap_"), app_package))
    with open(os.path.join(target, "robolectric-deps.properties"), "w") as f:
        f.write("org.robolectric\\:android-all\\:15-robolectric-14663667-2=%s\n" % android_all)


def apk(module, android_all, *jars):
    target = os.path.join(module, "target")
    classes = os.path.join(target, "classes.jar")
    with zipfile.ZipFile(classes, "w") as z:
        root = os.path.join(target, "classes")
        for folder, _, files in os.walk(root):
            for f in files:
                if f.endswith(".class"):
                    path = os.path.join(folder, f)
                    z.write(path, os.path.relpath(path, root))
    dex = os.path.join(target, "dex")
    shutil.rmtree(dex, ignore_errors=True)
    os.makedirs(dex)
    java_home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("java"))))
    subprocess.run(["java", "-cp", os.path.join(target, "tools", "r8.jar"), "com.android.tools.r8.D8",
                    "--release", "--min-api", "24", "--lib", android_all, "--lib", java_home,
                    "--output", dex, classes, *jars], check=True)
    out = os.path.join(target, "sms_plugin.apk")
    shutil.copy(os.path.join(target, "resources.ap_"), out)
    subprocess.run(["aapt", "add", "-k", out, os.path.join(dex, "classes.dex")], check=True,
                   stdout=subprocess.DEVNULL)


if __name__ == "__main__":
    {"resources": resources, "apk": apk}[sys.argv[1]](*sys.argv[2:])
