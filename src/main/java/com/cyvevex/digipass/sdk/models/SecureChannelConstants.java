package com.cyvevex.digipass.sdk.models;

/**
 * Constants of the secure channel.
 */
public final class SecureChannelConstants {

    private SecureChannelConstants() {
    }

    /**
     * The labels from which the message keys are derived (one 16-byte block each). The real labels
     * are not in the repository: these are placeholders of the same kind.
     */
    public static final class Labels {
        public static final byte[] WHITEBOX_CHECK_MSG = label(1);
        public static final byte[] WHITEBOX_MASTER_KEY = label(2);
        public static final byte[] WHITEBOX_RESPONSE_MSG = label(3);
        public static final byte[] WHITEBOX_CHALLENGE_MSG = label(4);
        public static final byte[] WHITEBOX_SECURE_CHECK_MSG = label(5);
        public static final byte[] WHITEBOX_SECURE_RESPONSE_MSG = label(6);

        private Labels() {
        }

        /**
         * Sixteen bytes, all zero except the last, which holds the number. For example, label(3)
         * ends in 0x03.
         */
        private static byte[] label(int number) {
            byte[] label = new byte[16];
            label[15] = (byte) number;
            return label;
        }
    }
}
