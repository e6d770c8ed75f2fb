"""Shared helpers for the resource scripts: blank PNG placeholders and the .pak pack format.

Pack: big-endian u16 entry count, then per entry a u32 length and the bytes.
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgba=(128, 128, 128, 255)):
    """A plain w x h PNG of one colour: the placeholder for missing art."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgba) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def write(name, data):
    path = os.path.join(RES, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def write_pak(name, entries):
    """Writes the pack `name` (for example '/ui.pak') from a list of byte strings."""
    write(name, struct.pack('>H', len(entries))
          + b''.join(struct.pack('>I', len(e)) + e for e in entries))
