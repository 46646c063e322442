#!/usr/bin/env python3
"""Exclude list maintenance. Run in a checkout root (where pom.xml is).
  fixpoint.py            : start from the current exclude list, repeatedly compile and exclude every
                           file javac reports an error in, until the build compiles.
  fixpoint.py --retry    : first re-include every excluded first-commit file (except numbered .N.java
                           parts), then do the same: lands every file that compiles now.
  fixpoint.py --only P03 : with --retry, re-include only files of that part (../shared/parts/P03-*.txt).
The exclude block in pom.xml is grouped by part, between <!--EXCLUDES--> and <!--/EXCLUDES-->.
Env BUILD_DIR: maven output directory (default target)."""
import re, subprocess, sys, os, glob
retry = '--retry' in sys.argv
only = sys.argv[sys.argv.index('--only')+1] if '--only' in sys.argv else None
parts = {}
for f in sorted(glob.glob('../shared/parts/P*.txt')):
    p = os.path.basename(f)[:3]
    for l in open(f):
        l = l.strip()
        if l: parts[l[len('src/main/java/'):]] = p
pom = open('pom.xml').read()
m = re.search(r'<!--EXCLUDES-->(.*?)<!--/EXCLUDES-->', pom, re.S)
cur = set(re.findall(r'<exclude>(.*?)</exclude>', m.group(1)))
def numbered(f): return re.search(r'\.\d+\.java$', f) is not None
out = set()
if os.path.exists('README.md'):
    rd = open('README.md').read()
    i = rd.find('## Files left out for good')
    if i >= 0:
        sec = rd[i + 5:]
        sec = sec[:sec.find('\n## ')] if '\n## ' in sec else sec
        out = set(re.findall(r'`([\w/$.]+\.java)`', sec))
if retry:
    cur = {f for f in cur if numbered(f) or f in out or (only and parts.get(f) != only)}
def write(ex):
    out = []
    for p in sorted(set(parts.values()) | {'P99'}):
        fs = sorted(f for f in ex if parts.get(f, 'P99') == p)
        out += ['            <exclude>%s</exclude>' % f for f in fs]
    new = pom[:m.start(1)] + '\n' + '\n'.join(out) + '\n' + pom[m.end(1):]
    open('pom.xml', 'w').write(new)
bd = os.path.abspath(os.environ.get('BUILD_DIR', 'target'))
it = 0
while True:
    write(cur); it += 1
    r = subprocess.run(['mvn', '-B', '-q', '-o', 'compile', '-Dbuild.dir=' + bd], capture_output=True, text=True)
    log = r.stdout + r.stderr
    bad = set(); stop = False
    for mm in re.finditer(r'\[ERROR\] (/\S+?\.java):\[\d+', log):
        path = mm.group(1)
        i = path.find('/src/main/java/')
        if i >= 0: bad.add(path[i + len('/src/main/java/'):])
        else: print('error outside src/main/java:', path); stop = True
    print('iteration %d: %d files with errors, %d excluded' % (it, len(bad), len(cur)), flush=True)
    if r.returncode == 0 or not bad or stop:
        if r.returncode != 0: print(log[-3000:])
        break
    cur |= bad
write(cur)
print('done: %d excluded' % len(cur))
