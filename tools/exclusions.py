#!/usr/bin/env python3
"""Developer tool for the staged build: compiles, and puts every first-commit file that fails onto
excluded.txt with the first name that it misses, until the build compiles (a fixed point).
It only adds lines; a file leaves excluded.txt by hand, once its gaps are filled.

usage: tools/exclusions.py [--dry]   (runs `mvn -o -B compile`; --dry only reports one round)
"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
STAGED = 'target/staged-src/'
LOC = re.compile(r'(?:file://)?(/\S*?/target/staged-src/(\S+?\.(?:kt|java)))[:\s]')


def reason(msg, following):
    m = re.search(r"Unresolved reference[: ]+'?([\w.]+)", msg)
    if m:
        return m.group(1)
    if 'cannot find symbol' in msg:
        for l in following[:3]:
            s = re.search(r'symbol:\s+\w+(?:\s+\w+)?\s+([\w.]+)', l)
            if s:
                return s.group(1)
    m = re.search(r'package ([\w.]+) does not exist', msg)
    if m:
        return m.group(1)
    return re.sub(r'\s+', ' ', msg).strip()[:100]


def compile_once():
    r = subprocess.run(['mvn', '-o', '-B', 'compile'], cwd=ROOT, capture_output=True, text=True)
    out = r.stdout.splitlines()
    found = {}
    for i, l in enumerate(out):
        if '[ERROR]' not in l:
            continue
        m = LOC.search(l)
        if not m:
            continue
        rel = 'src/main/java/' + m.group(2)
        msg = l[m.end() - 1:]
        pos = re.match(r'^[:\s]*(?:\((\d+), \d+\)|\[(\d+),\d+\]|(\d+):\d+)\s*', msg)
        if pos:
            msg = msg[pos.end():]
            line = int(next(g for g in pos.groups() if g))
            src = open(m.group(1), encoding='utf-8').read().splitlines()[line - 1]
            imp = re.match(r'\s*import\s+(?:static\s+)?([\w.]+)', src)
            if imp:
                msg = "Unresolved reference '%s'" % imp.group(1)
        found.setdefault(rel, reason(msg, out[i + 1:i + 4]))
    return r.returncode == 0, found, r.stdout


def main():
    dry = '--dry' in sys.argv
    rounds = 0
    while True:
        ok, found, log = compile_once()
        rounds += 1
        if ok:
            print('compiles after %d round(s)' % rounds)
            return 0
        if not found:
            sys.stdout.write(log[-5000:])
            print('build fails with no file to exclude')
            return 1
        print('round %d: %d file(s) fail' % (rounds, len(found)))
        if dry:
            for f, why in sorted(found.items()):
                print(f, '#', why)
            return 1
        with open(os.path.join(ROOT, 'excluded.txt'), 'a') as ex:
            for f, why in sorted(found.items()):
                ex.write('%s # %s\n' % (f, why))


sys.exit(main())
