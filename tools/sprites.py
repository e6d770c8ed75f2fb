"""Writes /sprite/<kind>.bin (definition) and /sprite/<kind>.pak (blank frames) for every kind.

Definition (big-endian): u8 action count; per action u8 frame count, per frame s16 image, dx, dy
(the image's top-left from the sprite's feet posX/posY); u8 box count; per box (1 body,
2 wall contact) s16 x, y, w, h relative to posX/posY. Box 1 is the image's rectangle, box 2 box 1
grown by 12 on each side (a wall's cover zone).
"""
import struct
from pak import png, write, write_pak

SOLDIER = (24, 50, 44, 2, 0, (60, 110, 60))
# kind: (width, height, actions, frames per action, centred (else feet at the bottom), colour)
KINDS = {
    0: (24, 50, 44, 2, 0, (40, 90, 200)), 4: SOLDIER, 5: SOLDIER, 6: SOLDIER, 30: SOLDIER,
    42: (24, 50, 2, 2, 0, (150, 110, 60)), 56: (120, 110, 5, 2, 0, (120, 40, 40)),
    55: (20, 20, 2, 2, 1, (200, 60, 60)), 54: (96, 104, 2, 2, 0, (90, 100, 60)),
    67: (60, 60, 4, 2, 0, (100, 100, 100)), 52: (60, 90, 4, 2, 0, (110, 90, 70)),
    53: (60, 90, 4, 2, 0, (90, 90, 110)),
    3: (6, 6, 4, 2, 1, (255, 255, 120)), 7: (6, 6, 1, 2, 1, (255, 160, 60)),
    31: (8, 8, 1, 2, 1, (255, 120, 60)), 37: (16, 16, 4, 2, 1, (120, 220, 255)),
    43: (10, 10, 4, 2, 1, (255, 200, 80)), 69: (6, 6, 5, 2, 1, (255, 255, 200)),
    33: (16, 16, 4, 2, 1, (230, 230, 230)), 27: (20, 20, 1, 4, 1, (200, 30, 30)),
    28: (30, 30, 1, 4, 1, (240, 200, 60)), 32: (48, 48, 1, 4, 1, (255, 140, 0)),
    35: (30, 30, 1, 4, 1, (255, 80, 80)), 36: (16, 16, 1, 4, 0, (255, 0, 0)),
    57: (30, 30, 1, 4, 1, (200, 100, 0)), 64: (12, 20, 1, 4, 0, (255, 255, 0)),
    68: (40, 30, 6, 2, 1, (255, 255, 255)), 65: (120, 30, 1, 2, 1, (220, 220, 220)),
    66: (20, 30, 10, 2, 1, (220, 220, 220)),
    1: (40, 20, 2, 2, 0, (170, 150, 100)), 46: (60, 24, 4, 2, 0, (150, 130, 90)),
    40: (40, 40, 3, 2, 0, (80, 200, 80)), 50: (30, 30, 4, 2, 1, (255, 255, 160)),
    70: (20, 20, 5, 2, 0, (80, 160, 255)), 63: (40, 50, 2, 2, 0, (90, 90, 90)),
    59: (40, 10, 2, 2, 1, (255, 40, 40)), 45: (30, 30, 1, 2, 0, (255, 100, 0)),
    58: (20, 24, 1, 2, 0, (200, 40, 40)), 60: (16, 10, 1, 2, 0, (80, 80, 60)),
    62: (40, 20, 1, 2, 0, (150, 130, 100)), 72: (16, 16, 1, 2, 0, (0, 0, 0)),
    23: (40, 20, 1, 2, 0, (255, 255, 255)), 41: (20, 30, 2, 2, 0, (160, 120, 80)),
    39: (16, 40, 2, 2, 0, (200, 200, 120)), 44: (40, 40, 2, 2, 0, (120, 100, 80)),
    8: (30, 20, 2, 2, 0, (60, 160, 60)), 9: (30, 20, 2, 2, 0, (70, 170, 60)),
    10: (30, 20, 2, 2, 0, (80, 180, 60)), 11: (80, 40, 2, 2, 0, (120, 80, 40)),
    12: (80, 60, 2, 2, 0, (130, 100, 70)), 13: (40, 20, 2, 2, 0, (90, 170, 90)),
    15: (20, 20, 2, 2, 0, (230, 120, 200)), 16: (20, 40, 2, 2, 0, (180, 160, 110)),
    18: (30, 20, 2, 2, 0, (130, 130, 130)), 19: (40, 70, 2, 2, 0, (40, 120, 40)),
    20: (30, 20, 2, 2, 0, (50, 140, 120)), 21: (16, 30, 2, 2, 0, (120, 90, 60)),
    22: (24, 30, 2, 2, 0, (90, 110, 140)), 24: (20, 12, 2, 2, 0, (150, 150, 220)),
    25: (80, 30, 2, 2, 0, (160, 150, 110)),
}
# Soldier (44-action) actions with more frames: 14 (the cut-scene rise, 4 steps), 36..39 (release on frame 4).
LONG = dict([(14, 4)] + [(a, 6) for a in range(36, 40)])

for kind, (w, h, actions, frames, centred, rgb) in KINDS.items():
    dx, dy = -(w // 2), -(h // 2 if centred else h)
    counts = [LONG.get(a, frames) if actions == 44 else frames for a in range(actions)]
    data = struct.pack('>B', actions)
    for n in counts:
        data += struct.pack('>B', n) + b''.join(struct.pack('>hhh', f, dx, dy) for f in range(n))
    data += struct.pack('>B4h4h', 2, dx, dy, w, h, dx - 12, dy - 12, w + 24, h + 24)
    name = {65: 'jixuyouxi', 66: 'nums'}.get(kind, str(kind))
    write('/sprite/%s.bin' % name, data)
    write_pak('/sprite/%s.pak' % name,
              [png(w, h, tuple(c * (6 - f) // 6 for c in rgb) + (255,)) for f in range(max(counts))])
