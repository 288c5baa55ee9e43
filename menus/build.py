#!/usr/bin/env python3
"""Writes ../src/main/resources/menus.bin from menus.txt (see its header for the format)."""
import os
import struct

here = os.path.dirname(os.path.abspath(__file__))
entries, offsets = [], []
with open(os.path.join(here, 'menus.txt')) as f:
    for line in f:
        words = line.split('#')[0].split()
        if not words:
            continue
        if words[0] == 'menu':
            entries.append([int(words[1]), int(words[2])])
        else:
            label, flags, action, param, desc = (int(w) for w in words)
            offsets += [label << 16 | flags, desc << 16 | action << 8 | (param & 0xFF)]
        # a menu ends where the offsets stand after its last item
        entries[-1].append(len(offsets))
data = struct.pack('>hh', len(entries), len(offsets))
data += b''.join(struct.pack('>i', t << 24 | e[-1] << 8 | m) for m, t, *e in entries)
data += b''.join(struct.pack('>I', o & 0xFFFFFFFF) for o in offsets)
with open(os.path.join(here, '..', 'src', 'main', 'resources', 'menus.bin'), 'wb') as f:
    f.write(data)
