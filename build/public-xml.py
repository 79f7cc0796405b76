#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and values/ids.xml): every resource that res/ defines, pinned at the id
that the first commit's R.java gives it, so that code and resources agree. Run after adding a resource."""
import os, re, glob
ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
r_java = open(os.path.join(ROOT, 'src/main/java/il/co/ralvirex/WhereBus/R.java')).read()
ids = {}
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-f]+);', block.group(2)):
        ids[(block.group(1), name)] = value
defined, used_ids, names = set(), set(), {}
for path in glob.glob(os.path.join(RES, '*/*')):
    folder, file = path.split(os.sep)[-2:]
    kind = folder.split('-')[0]
    text = open(path, encoding='utf-8', errors='replace').read() if path.endswith('.xml') else ''
    used_ids.update(re.findall(r'@\+?id/(\w+)', text))
    if kind == 'values':
        if file in ('public.xml', 'ids.xml'):
            continue
        for tag, name in re.findall(r'<(\w[\w-]*)\s+name="([^"]+)"', text):
            typ = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
            if tag == 'item':
                m = re.search(r'<item\s+name="%s"\s+type="(\w+)"|<item\s+type="(\w+)"\s+name="%s"' % (re.escape(name), re.escape(name)), text)
                typ = m and (m.group(1) or m.group(2))
            if typ:
                defined.add((typ, name.replace('.', '_')))
                names[(typ, name.replace('.', '_'))] = name
    else:
        defined.add((kind, file.split('.')[0]))
id_names = sorted(n for n in used_ids if ('id', n) in ids)
defined.update(('id', n) for n in id_names)
with open(os.path.join(RES, 'values/ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % n for n in id_names)
    out.write('</resources>\n')
with open(os.path.join(RES, 'values/public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for key in sorted(defined, key=lambda k: ids.get(k, '')):
        if key in ids:
            out.write('    <public type="%s" name="%s" id="%s"/>\n' % (key[0], names.get(key, key[1]), ids[key]))
    out.write('</resources>\n')
print(len([k for k in defined if k in ids]), 'resources pinned;', sorted(k for k in defined if k not in ids)[:20], 'not in R.java')
