"""Levels 0..8 (/map/<n>.map), their tiles (/map/tiles.pak) and the talk and cut-scene scripts
(/script.pak). A map is a pack whose entry 0 is text: "cols rows tileWidth tileHeight camX camY",
one line of digits per tile row (0 wall, 1 ground, 2 road), then one line per object:
"name x y left top right bottom flags action param" (box relative to x, y)."""
from pak import png, write_pak

COLS, ROWS, T = 30, 40, 24
write_pak('/map/tiles.pak', [png(T, T, c) for c in ((70, 60, 50, 255), (90, 140, 70, 255), (170, 150, 110, 255))])


def obj(name, c, r, action=0, param=0, flags=0, box=0, w=None):
    w = box if w is None else w  # half width, half height of the box
    return '%s %d %d %d %d %d %d %d %d %d' % (name, c * T + T // 2, r * T + T // 2, -w, -box, w, box, flags, action, param)


def grid(level):
    g = [[1] * COLS for _ in range(ROWS)]
    for r in range(ROWS):
        g[r][14] = g[r][15] = 2
        for c in range(COLS):
            if r in (0, ROWS - 1) or c in (0, COLS - 1):
                g[r][c] = 0
    for i in range(4):  # rocks beside the paths, clear of the objects (columns 5..24)
        r, c = 5 + i * 8 + level % 3, (2, 26)[(i + level) % 2]
        for dr in (0, 1):
            g[r + dr][c] = g[r + dr][c + 1] = 0
    return g


EXIT = [obj('guoguan', 15, 3, action=2, box=24)]
LEVELS = [
    # 0: the test ground around the start
    [obj('enemy01', 15, 30, box=48), obj('weaponIcon', 11, 35), obj('jerrican', 19, 35),
     obj('huoyan', 11, 32), obj('dilei', 19, 32), obj('jipu', 7, 34), obj('shadai', 13, 30),
     obj('script', 15, 32, param=0, box=24), obj('guoguan', 23, 31, action=2, box=24)],
    [obj('jidishadai', 12, 20), obj('shadai', 17, 24), obj('enemy01', 15, 18, action=42, box=24, w=96),
     obj('enemy02', 20, 12), obj('cao1', 8, 30), obj('cao2', 21, 28), obj('cao3', 9, 14), obj('hua', 20, 33),
     obj('shu', 7, 22, flags=1), obj('lubiao', 17, 34), obj('script', 15, 27, param=1, box=36)] + EXIT,
    [obj('enemy03', 10, 15), obj('enemy04', 19, 10), obj('wenzi', 15, 8), obj('jsq', 15, 22, action=2, box=12, w=48),
     obj('jiguang', 20, 26), obj('deng', 9, 31), obj('tong', 20, 31), obj('za2', 11, 25, flags=1),
     obj('script', 15, 30, param=2, box=36), obj('guoguan', 15, 3, action=1, box=24)],
    [obj('jipu', 10, 34), obj('kache', 19, 26), obj('kache3', 9, 20), obj('chuan', 20, 12),
     obj('duanqiao', 15, 16, flags=10), obj('fucao', 7, 28), obj('yu', 21, 18), obj('anbian', 8, 10),
     obj('shuicao', 22, 8), obj('shitou2', 11, 6), obj('mashengzi', 18, 30, flags=1),
     obj('script', 15, 31, param=3, box=36)] + EXIT,
    [obj('enemy05', 15, 16, box=96), obj('artillery', 9, 10, box=96), obj('fwq', 20, 6),
     obj('dilei', 12, 26), obj('jerrican', 18, 22), obj('weaponIcon', 10, 32, action=1),
     obj('script', 15, 30, param=4, box=36), obj('guoguan', 15, 3, action=0, box=24)],
    [obj('enemy01', 10, 20, action=40, box=48), obj('enemy02', 20, 14), obj('jiguang', 12, 26),
     obj('jsq', 6, 10, action=0, box=48, w=12), obj('huoyan', 18, 24), obj('weaponIcon', 19, 32, action=2),
     obj('script', 15, 30, param=5, box=36)] + EXIT,
    [obj('enemy03', 9, 18), obj('enemy04', 21, 12), obj('wenzi', 15, 22), obj('tong', 8, 28, param=0),
     obj('deng', 21, 30, flags=1), obj('cao1', 12, 8), obj('shuzhuang', 19, 24), obj('script', 15, 31, param=6, box=36),
     obj('guoguan', 15, 3, action=1, box=24)],
    [obj('enemy05', 12, 14, box=96), obj('artillery', 20, 20, box=96), obj('kache', 9, 26), obj('jipu', 19, 33),
     obj('fwq', 10, 6), obj('weaponIcon', 11, 32, action=3), obj('script', 15, 30, param=7, box=36),
     obj('guoguan', 15, 3, action=0, box=24)],
    # 8, the last: the boss; its exit opens when list 5 is empty, then nextLevel runs script 9
    [obj('bossQT', 15, 10, box=120, w=168), obj('enemy02', 9, 22), obj('weaponIcon', 20, 30, action=4),
     obj('jerrican', 10, 30), obj('script', 15, 28, param=8, box=36), obj('guoguan', 15, 3, action=1, box=24)],
]
for n, objs in enumerate(LEVELS):
    px, py = 15 * T + T // 2, 36 * T + T // 2
    cam = (min(max(px - 120, 0), COLS * T - 240), min(max(py - 160, 0), ROWS * T - 320))
    text = ['%d %d %d %d %d %d' % ((COLS, ROWS, T, T) + cam)] + [''.join(map(str, row)) for row in grid(n)]
    write_pak('/map/%d.map' % n, ['\n'.join(text + [obj('player', 15, 36)] + objs).encode()])

# Script id n: entry 2n the talk (speaker M or W, then the line), entry 2n+1 the cut-scene, one
# command a line: 1,x,y,slide camera glides to centre (x, y) | 2,kind,action,x,y adds a sprite |
# 3,n wait n frames | 6,n wait 10n frames | 7,ON / 7,OFF letterbox. It ends with its last command.
EX, EY = 15 * T + T // 2, 3 * T + T // 2  # the exit guoguan


def look(extra=''):  # the camera glides to the exit and holds there; play then follows the player again
    return '7,ON\n6,1\n1,%d,%d,slide\n%s3,22\n7,OFF\n6,1' % (EX, EY, extra)


TALK = [
    'M\n新兵，这里是训练场，先熟悉一下武器。\nW\n明白！前面的油桶和地雷要小心。',
    'M\n敌军的防线就在前面。\nW\n我会从沙袋后面绕过去。',
    'M\n小心激光装置，别被扫到。\nW\n收到，清除所有敌人后出发。',
    'M\n前面是河道，可以开吉普车冲过去。\nW\n抓紧了！',
    'M\n先摧毁那台服务器，出口才会打开。\nW\n交给我吧。',
    'M\n丛林里有埋伏。\nW\n我会保持警惕。',
    'M\n敌人的增援来了！\nW\n一个也别放过。',
    'M\n这是最后的补给站，摧毁服务器。\nW\n明白，马上行动。',
    'M\n敌军指挥官就在前面。\nW\n结束这一切的时候到了！',
    'M\n任务完成了！\nW\n我们回家吧。',
]
CUTS = [look('2,7,0,%d,%d\n' % (EX - 100, EY))] + [look()] * 8 + [
    # the finale: sprite 0 slides, rises, then (action 11) hits sprite 1 and starts the ending
    '7,ON\n1,0,0,slide\n6,1\n2,0,21,30,200\n2,4,40,200,150\n3,30000']
write_pak('/script.pak', [s.encode() for pair in zip(TALK, CUTS) for s in pair])
