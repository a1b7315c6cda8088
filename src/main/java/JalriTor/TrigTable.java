package JalriTor;

import java.io.InputStream;

/**
 * Cosine of each whole degree times 100, read from a text file of one number per line.
 */
public class TrigTable {
    int[] cos = new int[360];

    public void load(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            StringBuffer line = new StringBuffer();
            int i = 0;
            // A number is stored only once its '\n' is read, and reading stops after 360 values.
            for (int c = in.read(); c != -1 && i < 360; c = in.read()) {
                if (c == '\n') {
                    // trim drops a '\r' before the '\n'; a line that is not a number ends the
                    // load, and the rest stay 0.
                    cos[i++] = Integer.parseInt(line.toString().trim());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Cannot load " + path);
        }
    }
    // sin(a) = cos(a-90) for a in 0..359, so sin(90) is 100
    public int sin(int a) {
        // sin(225) reads cos[135].
        return cos[(a+270)%360];
    }
    public int abs(int n) {
        return n < 0 ? -n : n;
    }
}
