#!/usr/bin/env python3
"""Finds the source files that compile together and writes them into pom.xml's <includes>.

Compiles every candidate (src/main/java, stubs/java, the generated and unpacked roots) with no
implicit source path, drops the files that have errors, and repeats until the rest compiles, so
that the list stays closed under references. Run after `mvn generate-sources`.
  tools/closure.py [--report FILE] [--dry]
FILE gets the first round's errors of each dropped file; --dry leaves pom.xml as it is.
"""
import os, re, subprocess, sys, tempfile

ROOTS = ["src/main/java", "stubs/java", "target/generated-sources/r",
         "target/generated-sources/aidl", "target/apklib/src"]
OWN = ["src/main/java", "stubs/java", "target/apklib/src"]
GEN_AIDL = "target/generated-sources/aidl"

def classpath():
    out = "target/classpath.txt"
    if os.path.exists(out) and os.path.getmtime(out) > os.path.getmtime("pom.xml") - 1:
        return open(out).read().strip()
    subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.outputFile=" + out,
                    "-Dmdep.includeScope=provided"], check=True, stdout=subprocess.DEVNULL)
    return open(out).read().strip()

def sources():
    files = []
    for root in ROOTS:
        for d, _, names in os.walk(root):
            files += [os.path.join(d, n) for n in names if n.endswith(".java")]
    return sorted(files)

def compile_errors(files, cp):
    with tempfile.TemporaryDirectory() as out:
        argfile = os.path.join(out, "files")
        open(argfile, "w").write("\n".join(files))
        r = subprocess.run(["javac", "-d", out, "-proc:none", "-implicit:none", "-nowarn",
                            "-encoding", "UTF-8", "-sourcepath", "", "-Xmaxerrs", "100000",
                            "-XDshould-stop.ifError=FLOW", "-XDshould-stop.ifNoError=FLOW",
                            "-cp", cp, "@" + argfile], capture_output=True, text=True)
    errs = {}
    for m in re.finditer(r"^(\S+\.java):(\d+): error: (.*)$", r.stderr, re.M):
        errs.setdefault(m.group(1), []).append(m.group(2) + ": " + m.group(3))
    return errs

def main():
    report = sys.argv[sys.argv.index("--report") + 1] if "--report" in sys.argv else None
    cp = classpath()
    files = sources()
    first = None
    while True:
        errs = compile_errors(files, cp)
        if first is None:
            first = errs
        # generated AIDL interfaces fail while a parcelable they carry is out; they are
        # dropped like own files (they are never listed, javac finds them by -sourcepath)
        bad = {f for f in errs if any(f.startswith(o) for o in OWN + [GEN_AIDL])}
        if not errs:
            break
        if not bad:
            sys.exit("errors outside the project's own files:\n" + "\n".join(errs))
        files = [f for f in files if f not in bad]
    own = [f for f in files if any(f.startswith(o + "/") for o in OWN)]
    rel = sorted(re.sub(r"^(src/main/java|stubs/java|target/apklib/src)/", "", f) for f in own)
    pom = open("pom.xml").read() if "--dry" not in sys.argv else ""
    block = "".join("            <include>%s</include>\n" % f for f in rel)
    pom = re.sub(r"(<!-- BUILD-LIST[^\n]*\n)(.*?)(          </includes>)",
                 lambda m: m.group(1) + block + m.group(3), pom, flags=re.S)
    if pom:
        open("pom.xml", "w").write(pom)
    total = len([f for f in sources() if f.startswith(OWN[0] + "/")])
    print("%d of %d files of src/main/java in the build" % (len([f for f in own if f.startswith(OWN[0])]), total))
    if report:
        with open(report, "w") as f:
            for name in sorted(first):
                if name not in files:
                    f.write(name + "\n" + "".join("    %s\n" % e for e in first[name]))

main()
