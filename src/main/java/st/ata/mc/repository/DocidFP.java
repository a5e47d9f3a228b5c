package st.ata.mc.repository;

/**
 * Spreads docids over the hash keys. The mapping is one to one, so no two docids share a key.
 */
public class DocidFP {
    private static final DocidFP DEFAULT = new DocidFP();

    /** The fingerprint every document table uses. */
    public static DocidFP getDefaultDocidFP() {
        return DEFAULT;
    }

    /** The key of docid. */
    public long getFP(long docid) {
        // an invertible mix: xor-shifts and odd multipliers
        long z = docid;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
