#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that src/main/res defines and that
src/main/java/se/dorvavik/visneto/R.java lists, pinned to the id R.java gives it; and
values/ids.xml, which defines the ids that layouts and menus name (aapt wants them defined)."""
import glob
import os
import re

RES = "src/main/res"
ids = {}
kind = None
for line in open("src/main/java/se/dorvavik/visneto/R.java"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+) = (-?\d+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2))

defined = set()
for path in glob.glob(RES + "/values*/*.xml"):
    if path.endswith("public.xml") or path.endswith("ids.xml"):
        continue
    text = open(path).read()
    for tag, name in re.findall(r'<(string|color|dimen|style|string-array|array|integer-array|attr|bool|integer)\s+name="([^"]+)"', text):
        kind = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
        defined.add((kind, name.replace(".", "_")))
    for name in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text):
        defined.add(("id", name))
for folder in os.listdir(RES):
    kind = folder.split("-")[0]
    if kind == "values":
        continue
    for path in glob.glob(os.path.join(RES, folder, "*")):
        defined.add((kind, os.path.basename(path).split(".")[0]))
        if path.endswith(".xml"):
            for name in re.findall(r'@\+id/(\w+)', open(path).read()):
                defined.add(("id", name))

with open(RES + "/values/ids.xml", "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(defined):
        if kind == "id":
            out.write('    <item type="id" name="%s" />\n' % name)
    out.write("</resources>\n")
with open(RES + "/values/public.xml", "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(defined):
        if (kind, name) in ids:
            out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (kind, name, ids[(kind, name)] & 0xffffffff))
    out.write("</resources>\n")
