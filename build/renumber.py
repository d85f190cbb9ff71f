#!/usr/bin/env python3
"""Moves the app's resource types down by one type id in an aapt package, in place.

Debian's aapt always gives type 1 to attr, so res/values/public.xml pins the ids one type above
R.java's; this drops the empty attr type and renumbers the rest (resources.arsc and the
references inside the compiled XML files, the manifest included) so they carry R.java's ids.
Usage: renumber.py package.ap_
"""
import struct, sys, zipfile

XML, PACKAGE, TYPE, SPEC, ELEMENT = 0x0003, 0x0200, 0x0201, 0x0202, 0x0102


def table(data):
    data = bytearray(data)
    start = struct.unpack_from('<H', data, 2)[0]
    while data[start:start + 2] != struct.pack('<H', PACKAGE):
        start += struct.unpack_from('<I', data, start + 4)[0]
    header, size = struct.unpack_from('<HI', data, start + 2)
    types, last = struct.unpack_from('<II', data, start + 268)
    # Type id N is named by type string N - 1: rotate "attr" from first place to last.
    count, offsets = struct.unpack_from('<I', data, start + types + 8)[0], start + types + 28
    names = list(struct.unpack_from('<%dI' % count, data, offsets))
    struct.pack_into('<%dI' % count, data, offsets, *(names[1:] + names[:1]))
    struct.pack_into('<I', data, start + 272, last - 1)
    chunk, removed = start + header, 0
    while chunk < start + size - removed:
        kind, length = struct.unpack_from('<H', data, chunk)[0], struct.unpack_from('<I', data, chunk + 4)[0]
        if kind in (TYPE, SPEC) and data[chunk + 8] == 1:
            del data[chunk:chunk + length]
            removed += length
            continue
        if kind in (TYPE, SPEC):
            data[chunk + 8] -= 1
        chunk += length
    struct.pack_into('<I', data, start + 4, size - removed)
    struct.pack_into('<I', data, 4, len(data))
    return bytes(data)


def reference(data, at):
    # A Res_value: size, res0, dataType (1 = reference, 2 = attribute), data.
    if data[at + 3] in (1, 2) and data[at + 7] == 0x7f:
        data[at + 6] -= 1


def xml(data):
    data = bytearray(data)
    chunk = struct.unpack_from('<H', data, 2)[0]
    while chunk < len(data):
        kind, header, length = struct.unpack_from('<HHI', data, chunk)
        if kind == ELEMENT:
            first, size, count = struct.unpack_from('<HHH', data, chunk + header + 8)
            for i in range(count):
                reference(data, chunk + header + first + i * size + 12)
        chunk += length
    return bytes(data)


def main(path):
    with zipfile.ZipFile(path) as source:
        entries = [(info, source.read(info)) for info in source.infolist()]
    with zipfile.ZipFile(path, 'w') as target:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = table(data)
            elif info.filename.endswith('.xml') and data[:2] == struct.pack('<H', XML):
                data = xml(data)
            target.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
