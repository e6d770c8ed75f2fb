/*
 * Parses a resource of key=value lines into GameCanvas's static tuning fields. load reads the
 * whole resource through read, decodes it and hands each key and value to set. set fills the three
 * array tables itself and passes every other key to setNumber as one int. Values are narrowed to
 * the target field's type by cast, so out-of-range numbers wrap rather than fail. Nothing is
 * checked beyond Integer.parseInt, whose NumberFormatException propagates out of load.
 */
package main;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import unnamed.Geometry;
/** Reads the game's tuning values, `key=value` lines, into GameCanvas's statics. */
public final class Config {
    public static boolean loaded;

    public static void load(String path) {
        // Decodes the bytes as UTF-8 and splits at '\n'; the trim below also drops a trailing
        // '\r', so CRLF files parse the same.
        String[] lines = Geometry.split(Geometry.decode(read(path)), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            // Blank lines have no '=' and are skipped like '#' lines; the key ends at the first
            // '=', and both sides are trimmed, so "x = 5" gives key "x" and value "5".
            if (line.startsWith("#") || eq < 0) continue;
            set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /**
     * Copies the resource into memory a byte at a time; an IOException becomes a RuntimeException
     * whose message is the path, which stops load.
     */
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

    /**
     * Array keys are matched first; any other value must parse as an int even when setNumber knows
     * no such key, or parseInt throws.
     */
    private static void set(String k, String v) {
        if (k.equals("levelTable")) {
            // Rows split at ';' and each row at ',', so rows may differ in length: "1,2;3" gives
            // {{1,2},{3}}, and a trailing ';' adds no row.
            String[] rows = Geometry.split(v, ';');
            GameCanvas.weaponTable = new int[rows.length][];
            for (int i = 0; i < rows.length; i++) GameCanvas.weaponTable[i] = ints(rows[i]);
        } else if (k.equals("durations")) {
            int[] a = ints(v);
            // Each value is cast to short, so 70000 is stored as 4464.
            GameCanvas.fullAmmo = new short[a.length];
            for (int i = 0; i < a.length; i++) GameCanvas.fullAmmo[i] = (short) a[i];
        } else if (k.equals("animationData")) {
            int[] a = ints(v);
            GameCanvas.aimActions = new byte[a.length];
            for (int i = 0; i < a.length; i++) GameCanvas.aimActions[i] = (byte) a[i];
        } else {
            setNumber(k, Integer.parseInt(v));
        }
    }

    /**
     * A key matching no branch is ignored, and a key given twice keeps its last value, since lines
     * are applied in file order. Byte and short fields wrap: 300 for a byte field stores 44, while
     * the int fields take n unchanged.
     */
    private static void setNumber(String k, int n) {
        // player
        if (k.equals("coins")) GameCanvas.playerHp = (short) n;
        else if (k.equals("attackPower")) GameCanvas.playerSpeed = (byte) n;
        else if (k.equals("ammo")) GameCanvas.playerRunSpeed = (byte) n;
        else if (k.equals("itemB")) GameCanvas.itemB = (byte) n;
        else if (k.equals("itemD")) GameCanvas.startWeapon = (byte) n;
        else if (k.equals("aimOffset")) GameCanvas.blastKnockbackDivisor = (byte) n;
        // enemies
        else if (k.equals("hpType4")) GameCanvas.hpType4 = (short) n;
        else if (k.equals("hpType5")) GameCanvas.hpType5 = (short) n;
        else if (k.equals("cameraY2")) GameCanvas.hpType6 = (short) n;
        else if (k.equals("damageBase")) GameCanvas.hpType30 = (short) n;
        else if (k.equals("damageBonus")) GameCanvas.hpType42 = (short) n;
        else if (k.equals("hudCol")) GameCanvas.speedType5 = (byte) n;
        else if (k.equals("difficulty")) GameCanvas.runSpeedType5 = (byte) n;
        else if (k.equals("type6Data1")) GameCanvas.speedType6 = (byte) n;
        else if (k.equals("itemE")) GameCanvas.speedType42 = (byte) n;
        else if (k.equals("itemF")) GameCanvas.patrolSpeedType4 = (byte) n;
        else if (k.equals("difficulty0")) GameCanvas.knockbackDivisorType4 = (byte) n;
        else if (k.equals("difficulty1")) GameCanvas.knockbackDivisorType5 = (byte) n;
        else if (k.equals("difficulty2")) GameCanvas.knockbackDivisorType6 = (byte) n;
        else if (k.equals("difficulty3")) GameCanvas.knockbackDivisorType30 = (byte) n;
        else if (k.equals("direction")) GameCanvas.bossHitLock = (byte) n;
        else if (k.equals("anchorX")) GameCanvas.markTicks = (short) n;
        else if (k.equals("cameraZoom")) GameCanvas.cameraZoom = (short) n;
        // ranges in pixels
        else if (k.equals("sightRange")) GameCanvas.sightRange = (short) n;
        else if (k.equals("bonusA")) GameCanvas.sightRangeType4 = n;
        else if (k.equals("bonusG")) GameCanvas.sightRangeType30 = n;
        else if (k.equals("attackRange")) GameCanvas.attackRange = n;
        else if (k.equals("chaseRange")) GameCanvas.chaseRange = n;
        else if (k.equals("bonusD")) GameCanvas.coverRangeType6 = n;
        else if (k.equals("bonusC")) GameCanvas.coverSearchRangeType6 = n;
        // blasts: damage, range
        else if (k.equals("explosionRangeX")) GameCanvas.blastDamage = (short) n;
        else if (k.equals("explosionRangeY")) GameCanvas.blastRange = (short) n;
        else if (k.equals("dropX")) GameCanvas.jerricanDamage = (short) n;
        else if (k.equals("anchorY")) GameCanvas.jerricanRange = (short) n;
        else if (k.equals("spawnX")) GameCanvas.mineDamage = (short) n;
        else if (k.equals("spawnY")) GameCanvas.mineRange = (short) n;
        // AI tick counts
        else if (k.equals("codeA")) GameCanvas.fireDelayType4 = (byte) n;
        else if (k.equals("codeB")) GameCanvas.burstType4 = (byte) n;
        else if (k.equals("codeC")) GameCanvas.aimTicksType4 = (byte) n;
        else if (k.equals("gunnerFireDelay")) GameCanvas.gunnerFireDelay = (byte) n;
        else if (k.equals("burstReload")) GameCanvas.burstType5 = (byte) n;
        else if (k.equals("walkTicks")) GameCanvas.aimTicksType6 = (byte) n;
        else if (k.equals("attackTicks")) GameCanvas.attackTicks = (byte) n;
        else if (k.equals("attackRounds")) GameCanvas.attackRounds = (byte) n;
        else if (k.equals("chaseTicks")) GameCanvas.idleAimTicksType30 = (byte) n;
        else if (k.equals("codeJ")) GameCanvas.burstType30 = (byte) n;
        else if (k.equals("codeK")) GameCanvas.aimTicksType30 = (byte) n;
        // boss
        else if (k.equals("bossTypeA")) GameCanvas.bossAttackDelay = (byte) n;
        else if (k.equals("bossTypeB")) GameCanvas.bossTypeB = (byte) n;
        else if (k.equals("level")) GameCanvas.level = (byte) n;
        else if (k.equals("animSpeed")) GameCanvas.bossHp = (short) n;
        else if (k.equals("fireDelay")) GameCanvas.fireDelay = (short) n;
        else if (k.equals("bossMaxHp")) GameCanvas.bossMaxHp = (short) n;
    }

    /**
     * Splits at ',' and trims each piece, so "1, 2 ,3" gives {1,2,3}; an empty piece, as in
     * "1,,2", or an empty value makes parseInt throw.
     */
    private static int[] ints(String s) {
        String[] p = Geometry.split(s, ',');
        int[] a = new int[p.length];
        for (int i = 0; i < p.length; i++) a[i] = Integer.parseInt(p[i].trim());
        return a;
    }
}
