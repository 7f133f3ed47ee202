package errorcorrection;

/**
 * The four error correction levels, each with its two-bit encoding.
 */
public enum ErrorCorrectionLevel {
    L(0x01),
    M(0x0),
    Q(0x03),
    H(0x02);

    private final int bits;

    private ErrorCorrectionLevel(int bits) {
        this.bits = bits;
    }

    /**
     * @param bits int containing the two bits encoding an error correction level
     * @return ErrorCorrectionLevel representing the encoded error correction level
     */
    public static ErrorCorrectionLevel forBits(int bits) {
        if (bits < 0 || bits >= valuesByBits.length) {
            throw new IllegalArgumentException();
        }
        return valuesByBits[bits];
    }

    public int getBits() {
        return bits;
    }


    /**
     * Indexed by the two-bit value, so this order must match the bits given to each constant;
     * forBits(3) returns Q.
     */
    private static final ErrorCorrectionLevel[] valuesByBits = {
        M, L, H, Q
    };
}
