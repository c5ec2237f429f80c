"""Rewrites the unpacked libraries' res/ folders so that Debian's aapt v1 links them.
Only the copies under target/ are changed, never the project's own resources."""
import os
import re
import shutil
import sys

root = sys.argv[1]
marker = os.path.join(root, '.rewritten')
if os.path.exists(marker):
    sys.exit(0)

def xml_files(res):
    for folder, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml'):
                yield os.path.join(folder, f)

for lib in sorted(os.listdir(root)):
    res = os.path.join(root, lib, 'res')
    if not os.path.isdir(res):
        continue
    # framework-res is API 29: drop folders qualified -v30 and above
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)(-|$)', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for path in xml_files(res):
        text = open(path, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for path in xml_files(res):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                     r'<item type="dimen" name="\1" format="fraction">\2</item>', new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
        def strip_format(block):
            return re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                          lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), block.group(0))
        new = re.sub(r'<declare-styleable.*?</declare-styleable>', strip_format, new, flags=re.S)
        if '/layout' in path:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
open(marker, 'w').close()
