"""Writes src/main/res/values/public.xml: pins every resource that src/main/res defines to the id
that the first commit's R.java files give it (run after adding or removing a resource). aapt v1
pins only ids declared as values, so the ids of the layouts and menus go to values/ids.xml."""
import os
import re

top = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(top, 'src/main/res')
ids = {}
for r in ('de/tordanix/dzb_app/R.java', 'de/tordanix/daisy_player_library/android/R.java'):
    kind = None
    for line in open(os.path.join(top, 'src/main/java', r), encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static int (\w+) = (-?\d+);', line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2))

found = set()
layout_ids = set()
tags = {'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'declare-styleable': None}
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        text = open(path, encoding='utf-8', errors='ignore').read()
        if kind == 'values':
            if f in ('public.xml', 'ids.xml'):
                continue
            for m in re.finditer(r'<([\w-]+)((?:\s+[\w:]+="[^"]*")*)\s*/?>', text):
                tag, attrs = m.group(1), m.group(2)
                name = re.search(r'\bname="([^"]+)"', attrs)
                if not name or tag in ('attr', 'enum', 'flag'):
                    continue
                t = re.search(r'\btype="([^"]+)"', attrs)
                rtype = t.group(1) if tag == 'item' and t else tags.get(tag, tag)
                if tag == 'item' and not t:
                    continue
                if rtype:
                    found.add((rtype, name.group(1).replace('.', '_')))
        else:
            found.add((kind, os.path.splitext(f)[0].split('.')[0]))
            for i in re.findall(r'@\+id/(\w+)', text):
                found.add(('id', i))
                layout_ids.add(i)

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for rtype, name in sorted(found):
    if (rtype, name) in ids:
        lines.append(f'    <public type="{rtype}" name="{name}" id="0x{ids[(rtype, name)] & 0xffffffff:08x}"/>')
lines.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(lines) + '\n')

ids = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
ids += [f'    <item type="id" name="{i}"/>' for i in sorted(layout_ids)]
ids.append('</resources>')
open(os.path.join(res, 'values/ids.xml'), 'w').write('\n'.join(ids) + '\n')
