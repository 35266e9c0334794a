/*
 * Validates a license key. generateNumbers turns two fixed groups of key characters into two
 * integers by looking each character up in the letters alphabet. checkKey accepts the key only if
 * both integers are prime and their product equals goal. Key, alphabet and numbers are instance
 * state shared by both methods, so checkKey stores the key before generating. The default key and
 * alphabet are Base64 strings decrypted with Blowfish when the class loads.
 */
package de.quavotro.anticlicker.main;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public class Premium {

	
	private long goal;
	
	private String letters;
	private String key = s[i[0]];
	
	private int[] numbers;
	
	
	public Premium() {
		goal = 208077139L;
		letters = s[i[1]];
		numbers = new int[i[2]];
	}
	
	
	/**
	 * A key too short for the highest position read by generateNumbers makes charAt throw
	 * StringIndexOutOfBoundsException, which propagates to the caller.
	 */
	public boolean checkKey(final String key) {
		this.key = key;
		generateNumbers();
		
		int mul;
		
		// both derived numbers must be prime and multiply to the goal
		mul = i[1];
		// This is trial division up to half the value, and a divisor in either number clears mul,
		// so one composite number is enough to reject the key.
		for(int n = i[2]; n <= numbers[i[0]] / i[2]; n++) {
			if(numbers[i[0]] % n == i[0]) {
				mul = i[0];
				break;
			}
		}
		
		for(int n = i[2]; n <= numbers[i[1]] / i[2]; n++) {
			if(numbers[i[1]] % n == i[0]) {
				mul = i[0];
				break;
			}
		}
		
		// The product is computed in int arithmetic before it is widened for the comparison with
		// the long goal.
		if((numbers[i[0]] * numbers[i[1]]) == goal && mul != i[0]) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * The first number reads positions 3 down to 0 with pow rising from 1, so position 3 is the
	 * ones place. For example, if position 3 matches letters index 4 and position 2 matches index
	 * 7, the total grows from 1 by 4*1+1 = 5 and by 7*10+1 = 71. pow advances even when no
	 * character matches.
	 */
	public void generateNumbers() {
		int pow = i[1];
		numbers[i[0]] = 1;
		for (int indexS = i[3]; indexS >= 0; indexS--) {
			for (int indexK = 0; indexK < letters.length() - 1; indexK++) {
				if (key.charAt(indexS) == letters.charAt(indexK)) {
					numbers[i[0]] = numbers[i[0]] + (int) (indexK * Math.pow(10, pow - 1) + 1);
				}
			}
			pow++;
		}
		
		pow = i[1];
		numbers[i[1]] = 1;
		// The second number uses positions i[4] down to i[5] with the same place-value scheme, but
		// adds 2 per match instead of 1.
		for(int indexS = i[4]; indexS >= i[5]; indexS--) {
			 for(int indexK = 0; indexK < letters.length() - 1; indexK++) {
				 if(key.charAt(indexS) == letters.charAt(indexK)) {
					 numbers[i[1]] = numbers[i[1]] + (int) (indexK * Math.pow(10, pow - 1) + 2);
				 }
			 }
			 pow++;
		}
	}
	
	
	
    private static int[] i;
    
    private static void initIntConstants() {
        i = new int[6];
        i[0] = (119 ^ 112) & ~(127 ^ 120);
        i[1] = " ".length();
        i[2] = "  ".length();
        i[3] = "   ".length();
        i[4] = 0xf1 ^ 0xac ^ (0x23 ^ 0x77);
        i[5] = 7 ^ 0x28 ^ (0x91 ^ 0xbb);
    }
    
    private static String decryptBlowfish(String s, String password) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(i[2], secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception cause) {
            cause.printStackTrace();
            return null;
        }
    }
    
    private static String[] s;
    
    /**
     * This method indexes with i, so the static block must call initIntConstants first. s[i[0]] is
     * the default key and s[i[1]] the alphabet.
     */
    private static void initStrings() {
        s = new String[i[2]];
        s[i[0]] = decryptBlowfish("b+1sPXWhEto=", "NYWKu");
        s[i[1]] = decryptBlowfish("B1Vyuz1IIrRJOZgRitbAksQLMy4TJhAIPIzRPEwyoKY=", "vXoyJ");
    }
    
    static {
        initIntConstants();
        initStrings();
    }
}
