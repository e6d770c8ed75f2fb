package stubs;

import java.util.Hashtable;

/**
 * Stand-in for the operator's SMS billing service, which can't be reached here. It sends
 * nothing and always answers unpaid; only a test may mark an item paid (markPaid).
 */
public final class SmsBilling {
    private static final Hashtable paid = new Hashtable();

    /** The purchase request for an item: answers whether it was paid. */
    public static boolean buy(int item) {
        return isPaid(item);
    }

    public static boolean isPaid(int item) {
        // Keys are Integer item ids; equal ids match through Integer.equals.
        return paid.containsKey(new Integer(item));
    }

    /** Tests only. */
    public static void markPaid(int item) {
        paid.put(new Integer(item), Boolean.TRUE);
    }
}
