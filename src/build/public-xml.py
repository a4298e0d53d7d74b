#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the given R.java files.

Every resource that src/main/res defines (and that an R.java names) is pinned at the id that R.java
gives it, so that the compiled resources match the given R classes; ids.xml declares each pinned id.
The androidx cardview and navigation-common R entries are defined by those libraries and pinned too.
Run it after adding or removing a resource: python3 src/build/public-xml.py
"""
import glob
import os
import re

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'main')
res = os.path.join(root, 'res')


def read_r(path):
    entries, kind = [], None
    for line in open(os.path.join(root, 'java', path), encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind != 'styleable':
            entries.append((kind, m.group(1), int(m.group(2), 0)))
    return entries


defined = set()
for path in glob.glob(os.path.join(res, '*', '*')):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path).split('.')[0]
    if folder != 'values':
        defined.add((folder, name))
        continue
    if os.path.basename(path) in ('public.xml', 'ids.xml'):
        continue
    text = open(path, encoding='utf-8').read()
    for tag, name in re.findall(r'<(color|string|style|attr|dimen|string-array|array|integer|bool)\s+name="([^"]+)"', text):
        kind = {'string-array': 'array'}.get(tag, tag)
        defined.add((kind, name.replace('.', '_')))
        if kind == 'style':
            defined.add(('style_name', name))

# ids that the code or the resources use
used_ids = set()
for path in glob.glob(os.path.join(root, 'java', '**', '*.java'), recursive=True):
    used_ids.update(re.findall(r'(?<![\w.])R\.id\.(\w+)', open(path, encoding='utf-8').read()))
for path in glob.glob(os.path.join(res, '*', '*.xml')):
    used_ids.update(re.findall(r'@\+?id/(\w+)', open(path, encoding='utf-8').read()))

style_names = {n.replace('.', '_'): n for k, n in defined if k == 'style_name'}
public, ids = [], []
for kind, name, value in read_r('com/example/securonapp/R.java'):
    if kind == 'id':
        if name in used_ids:
            ids.append(name)
            public.append(('id', name, value))
    elif (kind, name) in defined:
        public.append((kind, style_names.get(name, name) if kind == 'style' else name, value))
for path in ('androidx/cardview/R.java', 'androidx/navigation/common/R.java'):
    for kind, name, value in read_r(path):
        public.append((kind, {'Base_CardView': 'Base.CardView', 'CardView_Dark': 'CardView.Dark',
                              'CardView_Light': 'CardView.Light'}.get(name, name), value))

with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by src/build/public-xml.py -->\n<resources>\n')
    for kind, name, value in sorted(public, key=lambda e: e[2]):
        out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (kind, name, value))
    out.write('</resources>\n')
with open(os.path.join(res, 'values', 'ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by src/build/public-xml.py -->\n<resources>\n')
    for name in sorted(ids):
        out.write('    <item type="id" name="%s" />\n' % name)
    out.write('</resources>\n')
