"""Silent MIDI placeholders: format 0, one track of a 2-second rest then end of track
(a rest, so a looping player doesn't restart without pause)."""
import struct
from pak import write

MID = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
       + b'MTrk' + struct.pack('>I', 5) + b'\x83\x00\xff\x2f\x00')
for n in (1, 2, 5, 6, 7):
    write('/music/%d.mid' % n, MID)
write('/sound/7.mid', MID)  # the only Controller.playSound number in the code
