/*
 * Stand-in for the crypto token's provider library (ru.centerinform.crypto): the result of CryptoProvider.encrypt.
 */
package ru.centerinform.crypto;

public final class EncryptedData {

    private final byte[] key;

    private final byte[] iv;

    private final byte[] ciphertext;

    EncryptedData(final byte[] key, final byte[] iv, final byte[] ciphertext) {
        this.key = key;
        this.iv = iv;
        this.ciphertext = ciphertext;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    /** The IV followed by the ciphertext. */
    public byte[] getBytes() {
        final byte[] bytes = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, bytes, 0, iv.length);
        System.arraycopy(ciphertext, 0, bytes, iv.length, ciphertext.length);
        return bytes;
    }
}
