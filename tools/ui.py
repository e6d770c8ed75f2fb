"""Writes the UI packs (logo, cover, cartoon + cartoon.txt, ui, hp, sec, talk, photo, story, end,
gameover) as blank placeholders of the sizes GameCanvas, LogoScene and CartoonScene lay out."""
from pak import png, write, write_pak

G = (128, 128, 128, 255)
P = lambda w, h, c=G: png(w, h, c + (255,) if len(c) == 3 else c)
T = lambda s: s.encode('utf-8')

# Logos, then the shared-data text, then 3 bytes RGB of background per logo.
write_pak('/logo.pak', [P(200, 60, (255, 255, 255)), P(160, 160, (230, 180, 0)), T('1.0'),
                        bytes([0, 0, 64, 40, 0, 0])])
write_pak('/cover.pak', [P(140, 20, (255, 220, 0)), P(240, 320, (30, 40, 90))])  # prompt, backdrop
# Cartoon pages: "0,image,x,y,overlay ARGB,flip" and "1,x,y,w,h" (white rectangle) items.
write_pak('/cartoon.pak', [P(240, 160, (110, 30, 30)), P(40, 40, (255, 230, 60))])
pages = ['3\n0,0,0,80,0,0\n0,1,%d,140,%s,%d\n1,0,%d,240,4' % (20 * i, '0x60000000' if i % 4 == 3 else '0',
                                                              i % 3, 300 - 30 * i) for i in range(10)]
write('/cartoon.txt', T('%d\n%s' % (len(pages), '\n'.join(pages))))
# ui.pak: 0-5 small weapon icons, 6 '/', 7 strip of ten 5x8 digits, 8 weapon frame, 9 charge frame,
# 10 ammo panel, 11 its width, 12/13 second bar and its charge, 14-19 large icons, 20 minimap frame.
ICON = [(255, 80, 80), (80, 255, 80), (80, 80, 255), (255, 255, 80), (255, 80, 255), (80, 255, 255)]
write_pak('/ui.pak', [P(16, 12, c) for c in ICON] + [P(5, 8, (255, 255, 255)), P(50, 8, (255, 255, 255)),
          P(40, 30, (60, 60, 90)), P(40, 30, (200, 120, 0)), P(60, 30, (40, 40, 60)), P(60, 30),
          P(60, 14, (60, 90, 60)), P(60, 14, (200, 200, 0))] + [P(30, 20, c) for c in ICON]
          + [P(160, 120, (0, 0, 0, 0))])
# hp.pak: 0 portrait, 1 HP bar, 2 lives icon, 3 'x', 4-6 HP cells, 7-16 digits, 17/18 soft-key labels.
write_pak('/hp.pak', [P(30, 30, (40, 90, 200)), P(100, 12, (50, 20, 20)), P(16, 12, (40, 90, 200)),
                      P(8, 8, (255, 255, 255)), P(8, 6, (0, 220, 0)), P(8, 6, (230, 200, 0)),
                      P(8, 6, (230, 30, 30))] + [P(6, 8, (255, 255, 255))] * 10 + [P(30, 16)] * 2)
write_pak('/sec.pak', [P(16, 16)])
write_pak('/talk.pak', [P(16, 16, (200, 170, 90)), P(8, 6, (150, 120, 60))])  # corner, border
write_pak('/photo.pak', [P(80, 100, (60, 110, 220)), P(80, 100, (230, 110, 170))])  # M, W
write_pak('/story.pak', [T('公元一九四四年，我军小分队奉命深入敌后，摧毁敌人的秘密基地。'
                           '敌人戒备森严，沿途布满了岗哨、碉堡和地雷。我们必须依靠手中的武器和智慧，'
                           '一路杀出重围，完成这项艰巨的任务！')])
write_pak('/end.pak', [T('经过一场场血战，敌人的秘密基地终于被我们彻底摧毁。'
                         '战友们带着胜利的喜悦踏上了归途，和平的曙光照耀着这片饱经战火的土地。全剧终。')])
write_pak('/gameover.pak', [P(180, 60, (170, 20, 20))])
