#!/usr/bin/env python3
"""allin.py [PATTERN]: compile with EVERY file included (only numbered .N.java pieces stay
excluded), print the real errors (those not caused by exclusions) per file, restore pom.xml.
With PATTERN, print the full errors of files whose path contains it; without, a count per file.
Output also saved to /tmp/allin-<cwd-name>.log"""
import re, subprocess, sys, os
pom = open('pom.xml').read()
m = re.search(r'<!--EXCLUDES-->(.*?)<!--/EXCLUDES-->', pom, re.S)
keep = [l for l in m.group(1).split('\n') if re.search(r'\.\d+\.java<', l)]
open('pom.xml', 'w').write(pom[:m.start(1)] + '\n' + '\n'.join(keep) + '\n' + pom[m.end(1):])
try:
    r = subprocess.run(['mvn', '-B', '-q', '-o', 'compile'], capture_output=True, text=True)
finally:
    open('pom.xml', 'w').write(pom)
log = r.stdout + r.stderr
log = log[:log.find('[ERROR] Failed to execute goal')] if '[ERROR] Failed to execute goal' in log else log
open('/tmp/allin-%s.log' % os.path.basename(os.getcwd()), 'w').write(log)
pat = sys.argv[1] if len(sys.argv) > 1 else None
counts = {}
cur = None
for l in log.splitlines():
    mm = re.match(r'\[ERROR\] (/\S+?\.java):\[', l)
    if mm:
        cur = mm.group(1).split('/src/main/java/')[-1]
        counts[cur] = counts.get(cur, 0) + 1
    if pat and cur and pat in cur and (mm or l.startswith('  ')):
        print(l.replace(os.getcwd() + '/src/main/java/', ''))
if not pat:
    for f, c in sorted(counts.items(), key=lambda x: -x[1]): print(c, f)
    print('total', sum(counts.values()), 'errors in', len(counts), 'files')
