package main;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Dialog;
import unnamed.Geometry;
import unnamed.Hud;
import unnamed.Sprite;
import unnamed.Tickable;
import unnamed.TileMap;

public final class GameCanvas extends Canvas implements Tickable, Renderable, Runnable {
   private static Image background;
   private static Graphics g;
   private static TileMap map;
   public static Sprite player;
   private boolean bBoss;
   private static int bossValue;
   private Sprite image_panel_left;
   private Sprite image_panel_bottom;
   private Hud vcg_panel;
   private MessagePanel textView;
   private short cnt11;
   private String[] resultMessage;
   private int scrollTextCount;
   private int scrollTextLineLen;
   private static byte lev;
   public static short enterTime;
   static byte mode;
   static byte key;
   public static byte img;
   public static byte s_index;
   public static short speed;
   public static byte minNum;
   public static byte hitTime;
   private static int unlock;
   private static Image[] allNum;
   private Font fontNormal;
   private Font fontBig;
   private Hud vcg_loading;
   private static String[] checkStrings;
   private static byte[] data;
   private int firstTime = 0;
   private int frameDelay;
   private long splashDuration;
   private static long actimeL;
   private static MIDlet midlet;
   private Image logo;
   private byte cnt = 2;
   private final byte[] state = new byte[256];
   private int x;
   private int y;
   private int h0;
   private int h1;
   private int h2;
   private int h3;
   private int h4;
   private long bitCount;
   private int bufferLength;
   private byte[] buffer;
   private int[] words;
   private static int runLevel;
   private static int ballTime = -39796443;
   private static long delay = 1204128796L;
   private static int interval = -2105965903;

   private void drawSlide(Graphics g, int time) {
      g.setColor(0);
      g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
      int length = this.resultMessage[0].length();
      int shown = time;
      if(time >= length) {
         shown = this.resultMessage[0].length();
      }

      String[] tempString = new String[shown / this.scrollTextLineLen + 1];

      for(int i = 0; i < tempString.length; ++i) {
         if(i == tempString.length - 1) {
            tempString[i] = this.resultMessage[0].substring(i * this.scrollTextLineLen, i * this.scrollTextLineLen + shown % this.scrollTextLineLen);
            // blinking cursor after the last typed character
            if(time % 2 == 0) {
               tempString[i] = tempString[i] + "\u258c";
            }
         } else {
            tempString[i] = this.resultMessage[0].substring(i * this.scrollTextLineLen, (i + 1) * this.scrollTextLineLen);
         }
      }

      g.setFont(this.fontNormal);
      g.setColor(49408);

      for(int i = 0; i < tempString.length; ++i) {
         g.drawString(tempString[i], 10, 30 + i * 30, 20);
      }

      if(this.scrollTextCount >> 1 > this.resultMessage[0].length()) {
         g.setColor(16711680);
         g.setFont(this.fontBig);
         g.drawString("按确定键继续", Controller.screenWidth >> 1, Controller.screenHeight - 5, 33);
      }

   }

   private void updateSlide() {
      if(this.textView.isFinished()) {
         if(this.cnt11 >= this.resultMessage.length) {
            Controller.setState(7);
         } else {
            this.textView.show(this.resultMessage[this.cnt11 + 1]);
            this.cnt11 = (short)(this.cnt11 + 2);
         }
      }
   }

   private void drawResult(Graphics g) {
      if(Controller.screenState == 6) {
         Geometry.fillRect(g, panelX, panelY + panelHeight - 100 - 30, panelWidth, 100, -16777216);
         this.vcg_panel.drawBorder(g, 0, panelX, panelY + panelHeight - 100 - 30, panelWidth, 100, 0, 20);
         this.vcg_panel.drawBorder(g, 0, panelX, panelY + panelHeight - 100 - 30, panelWidth, 100, 2, 24);
         this.vcg_panel.drawBorder(g, 0, panelX, panelY + panelHeight - 100 - 30, panelWidth, 100, 1, 36);
         this.vcg_panel.drawBorder(g, 0, panelX, panelY + panelHeight - 100 - 30, panelWidth, 100, 3, 40);
         int a = this.vcg_panel.cornerWidth(0);
         int b = this.vcg_panel.cornerHeight(0);
         int c = this.vcg_panel.cornerHeight(1);
         Geometry.drawFlipped(g, this.vcg_panel.frames[1], panelX + a, panelY + (panelHeight - 100) - 30, panelWidth - (a << 1), c, 0);
         Geometry.drawFlipped(g, this.vcg_panel.frames[1], panelX + a, panelY + (panelHeight - c) - 30, panelWidth - (a << 1), c, 1);
         Geometry.drawFlipped(g, this.vcg_panel.frames[1], panelX, panelY + (panelHeight - 100 + b) - 30, c, 100 - (b << 1), 6);
         Geometry.drawFlipped(g, this.vcg_panel.frames[1], panelX + panelWidth - c, panelY + (panelHeight - 100 + b) - 30, c, 100 - (b << 1), 5);
         this.textView.draw(g, panelX + a, panelY + panelHeight - 100 - 30, panelWidth - (a << 1), 100, 3);
         // skip a leading byte order mark
         char ch = this.resultMessage[this.cnt11 - 2].toUpperCase().toCharArray()[0];
         if(ch == '\ufeff') {
            ch = this.resultMessage[this.cnt11 - 2].toUpperCase().toCharArray()[1];
         }

         switch(ch) {
         case 77:
            this.vcg_loading.drawBorder(g, 0, panelX, panelY - 30, panelWidth, panelHeight - 100, 0, 36);
            break;
         case 87:
            this.vcg_loading.drawBorder(g, 1, panelX, panelY - 30, panelWidth, panelHeight - 100, 0, 40);
         }
      }

   }

   private static void drawScore(Graphics g, int x, int y, int value) {
      if(value < 0) {
         value = 0;
      }

      int finalValue = value;
      int dx_clip = g.getClipX();
      int dy_clip = g.getClipY();
      int clx_clip = g.getClipWidth();
      int cly_clip = g.getClipHeight();
      if(finalValue < '\uffff') {
         int dx3 = allNum[7].getWidth() / 10;
         int dy3 = allNum[7].getHeight();
         if(value >= 10000) {
            int dxa1 = value / 10000;
            int b10000 = dx3 * dxa1;
            int dx2 = x + dx3 * 0;
            g.setClip(dx2, y, dx3, dy3);
            g.drawImage(allNum[7], dx2 - b10000, y, 0);
         }

         if(value >= 1000) {
            int dxa2 = value / 1000 % 10;
            int b1000 = dx3 * dxa2;
            int dx2 = x + dx3 * 1;
            g.setClip(dx2, y, dx3, dy3);
            g.drawImage(allNum[7], dx2 - b1000, y, 0);
         }

         if(value >= 100) {
            int dxa3 = value / 100 % 10;
            int b100 = dx3 * dxa3;
            int dx2 = x + dx3 * 2;
            g.setClip(dx2, y, dx3, dy3);
            g.drawImage(allNum[7], dx2 - b100, y, 0);
         }

         if(value >= 10) {
            int dxa4 = value / 10 % 10;
            int b10 = dx3 * dxa4;
            int dx2 = x + dx3 * 3;
            g.setClip(dx2, y, dx3, dy3);
            g.drawImage(allNum[7], dx2 - b10, y, 0);
         }

         int dxa5 = value % 10;
         int n = dx3 * dxa5;
         int dx2 = x + dx3 * 4;
         g.setClip(dx2, y, dx3, dy3);
         g.drawImage(allNum[7], dx2 - n, y, 0);
      }

      g.setClip(dx_clip, dy_clip, clx_clip, cly_clip);
   }

   public final void paintScene(Graphics g) {
      if(Controller.overlay != null) {
         Controller.paintOverlay(this.g);
      } else {
         switch(Controller.screenState) {
         case 1:
            if(TileMap.scrollVertical) {
               this.g.translate(0, TileMap.scrollAmount);
            }

            if(TileMap.scrollHorizontal) {
               this.g.translate(TileMap.scrollAmount, 0);
            }

            if(!TileMap.scrollHorizontal && !TileMap.scrollVertical) {
               this.g.translate(0, 0);
            }

            if(!Geometry.isBitSet(lev, 1)) {
               map.drawBack(this.g);
               if(player.flags[20] == 1) {
                  drawTargetRing(this.g);
               }

               drawAimGuide(this.g);
               drawAimLines(this.g);
               map.drawFront(this.g);
            } else {
               drawMinimap(this.g);
            }

            drawStatusBar(this.g);
            drawDamageFlash(this.g);
            if(this.bBoss) {
               this.drawBossInfo(this.g, bossValue);
            }
            break;
         case 2:
            this.g.setColor(0);
            this.g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
            if(this.image_panel_left != null && this.image_panel_bottom != null) {
               this.image_panel_left.draw(this.g);
               this.image_panel_bottom.draw(this.g);
            }
            break;
         case 3:
         case 5:
         default:
            break;
         case 4:
            this.drawSlide(this.g, this.scrollTextCount >> 1);
            break;
         case 6:
            map.drawBack(this.g);
            drawAimGuide(this.g);
            drawAimLines(this.g);
            map.drawFront(this.g);
            Dialog.draw(this.g);
            this.drawResult(this.g);
            break;
         case 7:
            map.drawBack(this.g);
            this.paintSprites(this.g);
            drawAimGuide(this.g);
            drawAimLines(this.g);
            map.drawFront(this.g);
            Dialog.draw(this.g);
         }
      }

      if(Controller.showPrompt) {
         this.drawDialog(this.g, "按任意键继续");
      }

      // turn the back buffer grey, using its green channel as the brightness
      int[] transparentPixels = new int[background.getWidth() * background.getHeight()];
      background.getRGB(transparentPixels, 0, background.getWidth(), 0, 0, background.getWidth(), background.getHeight());

      for(int i = 0; i < transparentPixels.length; ++i) {
         int a = 0;
         int c = transparentPixels[i] >> 8 & 255;
         int d = 0;
         if(transparentPixels[i] != 16777215) {
            transparentPixels[i] = c << 16 | c << 8 | c | -16777216;
         }
      }

      Image im = Image.createRGBImage(transparentPixels, Controller.screenWidth, Controller.screenHeight, true);
      g.drawImage(im, 0, 0, 20);
   }

   private void tick() {
   }

   private static final void DrawEffect(Graphics g, String text, int x, int y) {
      g.setColor(0);
      g.drawString(text, x, y - 1, 20);
      g.drawString(text, x - 1, y, 20);
      g.drawString(text, x + 1, y, 20);
      g.drawString(text, x, y + 1, 20);
      g.setColor(16777215);
      g.drawString(text, x, y, 20);
   }

   public void startGame() throws Exception {
      ((GameMIDlet)midlet).startGame();
      ((GameMIDlet)midlet).restartGame();
   }

   public GameCanvas(MIDlet m) {
      this.frameDelay = 64;
      this.splashDuration = 2048L;
      actimeL = 0L;
      midlet = m;
      this.loadImageResources();
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }

   public void run() {
      while(actimeL < this.splashDuration) {
         if(this.isShown()) {
            long t = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            int n = (int)(System.currentTimeMillis() - t);
            if(n < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - n));
               } catch (Exception e) {
                  ;
               }

               actimeL += (long)this.frameDelay;
            } else {
               actimeL += (long)this.frameDelay;
            }
         }
      }

      this.incrementRunLevel();

      try {
         this.startGame();
      } catch (Exception e) {
         ;
      }

   }

   public void start2() {
      new Thread(this).start();
   }

   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.state[i] = (byte)i;
      }

      int p2 = 0;

      for(int i = 0; i < 256; ++i) {
         p2 = p2 + this.state[i] + key[i % key.length] & 255;
         byte a = this.state[i];
         this.state[i] = this.state[p2];
         this.state[p2] = a;
      }

      this.x = 0;
      this.y = 0;
   }

   // Layout: version byte, 7 salt bytes, then RC4 data holding length, marker, payload and a SHA-1 check.
   private byte[] decryptPayload(byte[] key, byte[] data) {
      int length = data.length;
      if(length >= 36 && data[0] == this.cnt) {
         this.initSha1();
         this.updateSha1(data, 1, 7);
         this.updateSha1(key, 0, key.length);
         byte[] rc4Key = this.digestSha1();
         this.initRc4(rc4Key);
         byte[] deciphered = new byte[length - 8];
         this.rc4Crypt(data, 8, deciphered, 0, length - 8);
         this.initSha1();
         this.updateSha1(data, 0, 8);
         this.updateSha1(deciphered, 0, length - 28);
         byte[] expectedMac = this.digestSha1();

         for(int i = 0; i < 20; ++i) {
            if(expectedMac[i] != deciphered[length - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         int originalLength = readIntBE(deciphered, 0);
         int magic = readIntBE(deciphered, 4);
         byte[] payload = new byte[originalLength];
         if(magic == -1) {
            System.arraycopy(deciphered, 8, payload, 0, length - 8 - 28);
            return payload;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   private void rc4Crypt(byte[] src, int srcOff, byte[] dest, int destOff, int len) {
      int i = this.x;
      int j = this.y;

      for(int index = 0; index < len; ++index) {
         i = i + 1 & 255;
         j = j + this.state[i] & 255;
         byte t = this.state[i];
         this.state[i] = this.state[j];
         this.state[j] = t;
         byte p3 = this.state[i];
         byte p4 = this.state[j];
         byte c = src[srcOff + index];
         int i1 = p3 + p4 & 255;
         dest[destOff + index] = (byte)(c ^ this.state[i1]);
      }

      this.x = i;
      this.y = j;
   }

   private byte[] loadPayload() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("c7<<75f8").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString("g555gde4").getBytes(), 0, key, 8, 8);
         return this.decryptPayload(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   private void loadImageResources() {
      try {
         data = this.loadPayload();
         int index = 0;

         for(int i = 0; i < checkStrings.length; ++i) {
            checkStrings[i] = new StringBuffer("").append((data[index] & 255) << 24 | (data[index + 1] & 255) << 16 | (data[index + 2] & 255) << 8 | data[index + 3] & 255).toString();
            index += 4;
         }

         this.logo = Image.createImage(data, 80, data.length - 80);
         data = null;
         if(this.logo == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }

   }

   private final void initSha1() {
      this.h0 = 1732584193;
      this.h1 = -271733879;
      this.h2 = -1732584194;
      this.h3 = 271733878;
      this.h4 = 0;
      this.bitCount = 0L;
      this.bufferLength = 0;
      this.h4 = -1009589776;
      this.buffer = new byte[64];
      this.words = new int[80];
   }

   private static void writeIntBE(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >>> 24);
      data[offset + 1] = (byte)(value >>> 16);
      data[offset + 2] = (byte)(value >>> 8);
      data[offset + 3] = (byte)value;
   }

   private void sha1Block(byte[] block, int offset) {
      int[] w = this.words;

      int i;
      for(i = 0; i < 16; ++i) {
         w[i] = block[offset++] << 24 | (block[offset++] & 255) << 16 | (block[offset++] & 255) << 8 | block[offset++] & 255;
      }

      for(i = 16; i < 80; ++i) {
         int T = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
         w[i] = T << 1 | T >>> 31;
      }

      int a = this.h0;
      int b = this.h1;
      int c = this.h2;
      int d = this.h3;
      int e = this.h4;

      for(i = 0; i < 20; ++i) {
         int T2 = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T2;
      }

      while(i < 40) {
         int T1 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T1;
         ++i;
      }

      while(i < 60) {
         int T = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T;
         ++i;
      }

      while(i < 80) {
         int T3 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T3;
         ++i;
      }

      this.h0 += a;
      this.h1 += b;
      this.h2 += c;
      this.h3 += d;
      this.h4 += e;
      this.bitCount += 512L;
   }

   private final void finishSha1(byte[] digest, int offset) {
      if(this.buffer != null) {
         byte[] b = this.buffer;
         int i = this.bufferLength;
         long count = this.bitCount + (long)(this.bufferLength << 3);
         b[i++] = -128;
         if(i > 56) {
            while(i < 64) {
               b[i++] = 0;
            }

            this.sha1Block(b, 0);
            i = 0;
         }

         while(i < 56) {
            b[i++] = 0;
         }

         writeIntBE(b, 56, (int)(count >> 32));
         writeIntBE(b, 60, (int)count);
         this.sha1Block(b, 0);
         this.buffer = null;
         this.words = null;
      }

      writeIntBE(digest, offset, this.h0);
      writeIntBE(digest, offset + 4, this.h1);
      writeIntBE(digest, offset + 8, this.h2);
      writeIntBE(digest, offset + 12, this.h3);
      writeIntBE(digest, offset + 16, this.h4);
   }

   private final byte[] digestSha1() {
      byte[] hash = new byte[20];
      this.finishSha1(hash, 0);
      return hash;
   }

   private final void updateSha1(byte[] data, int offset, int len) {
      if(this.bufferLength > 0) {
         int fill = 64 - this.bufferLength;
         if(len >= fill) {
            System.arraycopy(data, offset, this.buffer, this.bufferLength, fill);
            this.sha1Block(this.buffer, 0);
            this.bufferLength = 0;
            offset += fill;
            len -= fill;
         }
      }

      while(len >= 64) {
         this.sha1Block(data, offset);
         offset += 64;
         len -= 64;
      }

      System.arraycopy(data, offset, this.buffer, this.bufferLength, len);
      this.bufferLength += len;
   }

   public static Displayable getCurrentDisplayable() {
      return Display.getDisplay(midlet).getCurrent() == null?null:(runLevel < 1?null:Display.getDisplay(midlet).getCurrent());
   }

   public static long getTimeMillis() {
      return runLevel >= 1?System.currentTimeMillis():0L;
   }

   public static InputStream loadResource(Class caller, String name) {
      if(runLevel >= 1) {
         InputStream is;
         if(caller != null) {
            is = caller.getResourceAsStream(name);
         } else {
            if(!name.startsWith("/")) {
               name = new StringBuffer().append("/").append(name).toString();
            }

            is = "".getClass().getResourceAsStream(name);
         }

         return is;
      } else {
         return null;
      }
   }

   private String decodeString(String s) {
      char[] data = new char[s.length()];
      s.getChars(0, s.length(), data, 0);
      int o = 0;

      for(int i = 0; i < data.length; ++i) {
         data[i] = (char)(data[i] - '\u0001' ^ o++);
      }

      return new String(data);
   }

   private void incrementRunLevel() {
      ++runLevel;
   }

   private static final int hashString(String s) {
      byte[] bytes = s.getBytes();
      int hash = 147;

      try {
         int k = bytes.length;

         while(k > 0) {
            --k;
            hash = hash * 147 ^ bytes[k];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   private static int readIntBE(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public void paint(Graphics graphics) {
      if(runLevel < 1) {
         if(this.firstTime < 20) {
            checkStrings[this.firstTime] = this.decodeString(checkStrings[this.firstTime]);
            ++this.firstTime;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         if(this.logo != null) {
            graphics.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2, 3);
         }
      }

   }

   public static boolean isHash18Mismatch() {
      return interval != hashString(checkStrings[18]) - actimeL;
   }

   public static boolean isHash14Mismatch() {
      return ballTime != hashString(checkStrings[14]) - actimeL;
   }

   public static boolean isHash15Mismatch() {
      return delay != (long)hashString(checkStrings[15]) - actimeL;
   }
}
