/*
 * Splits one token string into fixed-position text fields when it is built. The string is an "E1"
 * entry cut from the local mode data: the four characters "E1" and a two-digit length, then the
 * body. The getters only return these stored fields.
 */
package no.ralvebex.paypoint;

public class Token {
    final private String token;
    final private String tokenId;
    final private String tokenVersion;
    final private String tokenFunction;
    final private String tokenOrigin;
    final private String tokenScope;
    final private String tokenType;
    final private String tokenExpiration;
    final private String tokenReference;

    public Token(String token) {
        this.token = token;
        // The offsets count from the start of the "E1nn" header, so the body begins at index 4.
        // Any string shorter than 19 characters makes one of these substring calls throw.
        tokenId = token.substring(4,5);
        tokenVersion = token.substring(5,7);

        tokenFunction = token.substring(7,9);
        tokenOrigin = token.substring(9,10);
        tokenScope = token.substring(10,11);
        tokenType = token.substring(11,13);
        tokenExpiration = token.substring(13,19);
        // An optional reference follows the expiration when "C1" and a two-digit length sit at
        // indexes 19 to 22. For example, "C105ABCDE" gives length 5 and the reference "ABCDE",
        // taken from index 23 to 28.
        if (token.length() >= 23 && token.charAt(19) == 'C' && token.charAt(20) == '1') {
            int length = (token.charAt(21) - '0') * 10 + token.charAt(22) - '0';
            // Shorten if too long
            if (length > 20) length = 20;
            // The length is capped at 20 and at the characters actually left. A non-digit that
            // gives a negative value becomes 0, so the substring never goes out of range.
            if (length > token.length() - 23) length = token.length() - 23;
            if (length < 0) length = 0;
            tokenReference = token.substring(23,23 + length);
        }
        else {
            tokenReference = "";
        }
    }

    public String getToken() {
        return token;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getTokenVersion() {
        return tokenVersion;
    }

    public String getTokenFunction() {
        return tokenFunction;
    }

    public String getTokenOrigin() {
        return tokenOrigin;
    }

    public String getTokenScope() {
        return tokenScope;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getTokenExpiration() {
        return tokenExpiration;
    }

    public String getTokenReference() {
        return tokenReference;
    }

    @Override
    public String toString() {
        return "Token{" +
                "token=" + token +
                ", tokenId=" + tokenId +
                ", tokenVersion=" + tokenVersion +
                ", tokenFunction=" + tokenFunction +
                ", tokenOrigin=" + tokenOrigin +
                ", tokenScope=" + tokenScope +
                ", tokenType=" + tokenType +
                ", tokenExpiration=" + tokenExpiration +
                ", tokenReference=" + tokenReference +
                '}';
    }
}
