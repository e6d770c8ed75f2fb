package main;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import unnamed.Geometry;
/** Reads the game's tuning values, `key=value` lines, into GameCanvas's statics. */
public final class Config {
    public static boolean loaded;

    public static void load(String path) {
        String[] lines = Geometry.split(Geometry.decode(read(path)), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    private static byte[] read(String path) {
        try {
            InputStream in = GameCanvas.loadResource(null, path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) out.write(b);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    private static void set(String k, String v) {
        if (k.equals("levelTable")) {
            String[] rows = Geometry.split(v, ';');
            GameCanvas.levelTable = new int[rows.length][];
            for (int i = 0; i < rows.length; i++) GameCanvas.levelTable[i] = ints(rows[i]);
        } else if (k.equals("durations")) {
            int[] a = ints(v);
            GameCanvas.durations = new short[a.length];
            for (int i = 0; i < a.length; i++) GameCanvas.durations[i] = (short) a[i];
        } else if (k.equals("animationData")) {
            int[] a = ints(v);
            GameCanvas.animationData = new byte[a.length];
            for (int i = 0; i < a.length; i++) GameCanvas.animationData[i] = (byte) a[i];
        } else {
            setNumber(k, Integer.parseInt(v));
        }
    }

    private static void setNumber(String k, int n) {
        // player
        if (k.equals("coins")) GameCanvas.coins = (short) n;
        else if (k.equals("attackPower")) GameCanvas.attackPower = (byte) n;
        else if (k.equals("ammo")) GameCanvas.ammo = (byte) n;
        else if (k.equals("itemB")) GameCanvas.itemB = (byte) n;
        else if (k.equals("itemD")) GameCanvas.itemD = (byte) n;
        else if (k.equals("aimOffset")) GameCanvas.aimOffset = (byte) n;
        // enemies
        else if (k.equals("hpType4")) GameCanvas.hpType4 = (short) n;
        else if (k.equals("hpType5")) GameCanvas.hpType5 = (short) n;
        else if (k.equals("cameraY2")) GameCanvas.cameraY2 = (short) n;
        else if (k.equals("damageBase")) GameCanvas.damageBase = (short) n;
        else if (k.equals("damageBonus")) GameCanvas.damageBonus = (short) n;
        else if (k.equals("hudCol")) GameCanvas.hudCol = (byte) n;
        else if (k.equals("difficulty")) GameCanvas.difficulty = (byte) n;
        else if (k.equals("type6Data1")) GameCanvas.type6Data1 = (byte) n;
        else if (k.equals("itemE")) GameCanvas.itemE = (byte) n;
        else if (k.equals("itemF")) GameCanvas.itemF = (byte) n;
        else if (k.equals("difficulty0")) GameCanvas.difficulty0 = (byte) n;
        else if (k.equals("difficulty1")) GameCanvas.difficulty1 = (byte) n;
        else if (k.equals("difficulty2")) GameCanvas.difficulty2 = (byte) n;
        else if (k.equals("difficulty3")) GameCanvas.difficulty3 = (byte) n;
        else if (k.equals("direction")) GameCanvas.direction = (byte) n;
        else if (k.equals("anchorX")) GameCanvas.anchorX = (short) n;
        else if (k.equals("cameraZoom")) GameCanvas.cameraZoom = (short) n;
        // ranges in pixels
        else if (k.equals("sightRange")) GameCanvas.sightRange = (short) n;
        else if (k.equals("bonusA")) GameCanvas.bonusA = n;
        else if (k.equals("bonusG")) GameCanvas.bonusG = n;
        else if (k.equals("attackRange")) GameCanvas.attackRange = n;
        else if (k.equals("chaseRange")) GameCanvas.chaseRange = n;
        else if (k.equals("bonusD")) GameCanvas.bonusD = n;
        else if (k.equals("bonusC")) GameCanvas.bonusC = n;
        // blasts: damage, range
        else if (k.equals("explosionRangeX")) GameCanvas.explosionRangeX = (short) n;
        else if (k.equals("explosionRangeY")) GameCanvas.explosionRangeY = (short) n;
        else if (k.equals("dropX")) GameCanvas.dropX = (short) n;
        else if (k.equals("anchorY")) GameCanvas.anchorY = (short) n;
        else if (k.equals("spawnX")) GameCanvas.spawnX = (short) n;
        else if (k.equals("spawnY")) GameCanvas.spawnY = (short) n;
        // AI tick counts
        else if (k.equals("codeA")) GameCanvas.codeA = (byte) n;
        else if (k.equals("codeB")) GameCanvas.codeB = (byte) n;
        else if (k.equals("codeC")) GameCanvas.codeC = (byte) n;
        else if (k.equals("gunnerFireDelay")) GameCanvas.gunnerFireDelay = (byte) n;
        else if (k.equals("burstReload")) GameCanvas.burstReload = (byte) n;
        else if (k.equals("walkTicks")) GameCanvas.walkTicks = (byte) n;
        else if (k.equals("attackTicks")) GameCanvas.attackTicks = (byte) n;
        else if (k.equals("attackRounds")) GameCanvas.attackRounds = (byte) n;
        else if (k.equals("chaseTicks")) GameCanvas.chaseTicks = (byte) n;
        else if (k.equals("codeJ")) GameCanvas.codeJ = (byte) n;
        else if (k.equals("codeK")) GameCanvas.codeK = (byte) n;
        // boss
        else if (k.equals("bossTypeA")) GameCanvas.bossTypeA = (byte) n;
        else if (k.equals("bossTypeB")) GameCanvas.bossTypeB = (byte) n;
        else if (k.equals("level")) GameCanvas.level = (byte) n;
        else if (k.equals("animSpeed")) GameCanvas.animSpeed = (short) n;
        else if (k.equals("fireDelay")) GameCanvas.fireDelay = (short) n;
        else if (k.equals("bossMaxHp")) GameCanvas.bossMaxHp = (short) n;
    }

    private static int[] ints(String s) {
        String[] p = Geometry.split(s, ',');
        int[] a = new int[p.length];
        for (int i = 0; i < p.length; i++) a[i] = Integer.parseInt(p[i].trim());
        return a;
    }
}
