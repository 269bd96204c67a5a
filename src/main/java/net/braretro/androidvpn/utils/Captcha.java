/*
 * Draws a captcha bitmap when constructed: a two-colour gradient background and a random word of
 * letters and digits. Each character is drawn at an advancing x with a random height, skew and
 * colour. The word is kept so that checkAnswer can compare user input against it. Colours come
 * from a static pool of nine that all instances share.
 */
package net.braretro.androidvpn.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.Random;

/**
 * Утилита для работы с капчей
 */

@SuppressWarnings("ALL")
public class Captcha
{

    public int  height;
    public int  width;
    /**
     * Number of characters drawn; it also sets the gradient width and the letter spacing.
     */
    private int wordLength;

    /**
     * Shared by all instances and reset by each constructor. color() never repeats an index until
     * all nine are used or the next reset.
     */
    private static ArrayList usedColors;

    private Bitmap image;

    /**
     * Left edge of the next character; it only grows, by one step per character.
     */
    private int    x      = 0;
    /**
     * The generated word, rebuilt by image() and compared exactly by checkAnswer.
     */
    private String answer = "";

    public Captcha(int width, int height, int wordLength)
    {
        super();
        this.height = height;
        this.width = width;
        // Must be set before image() runs, because color() reads the pool; the static color() also
        // needs some Captcha to have been built first.
        usedColors = new ArrayList();
        this.wordLength = wordLength;
        this.image = image();
    }

    /**
     * Picks one of nine colours not used since the last reset. image() takes two for the
     * background and one per letter; once all nine are used, they are used again.
     */
    public static int color()
    {
        Random random = new Random();
        int colorIndex;
        // Emptying a full pool guarantees that the loop below always finds a free index.
        if (usedColors.size() == 9)
        {
            usedColors.clear();
        }
        do
        {
            colorIndex = random.nextInt(9);
        } while (usedColors.contains(colorIndex));
        usedColors.add(colorIndex);

        int color = Color.WHITE;

        switch (colorIndex)
        {
            case 0:
                color = Color.BLACK;
                break;
            case 1:
                color = Color.BLUE;
                break;
            case 2:
                color = Color.CYAN;
                break;
            case 3:
                color = Color.DKGRAY;
                break;
            case 4:
                color = Color.GRAY;
                break;
            case 5:
                color = Color.GREEN;
                break;
            case 6:
                color = Color.MAGENTA;
                break;
            case 7:
                color = Color.RED;
                break;
            case 8:
                color = Color.YELLOW;
                break;
        }
        return color;
    }

    public Bitmap getImage()
    {
        return image;
    }

    /**
     * Exact, case-sensitive match, so a word of "aB3" rejects "ab3". A null argument throws.
     */
    public boolean checkAnswer(String answer)
    {
        return answer.equals(this.answer);
    }

    private Bitmap image()
    {
        // The gradient repeats, mirrored, every width/wordLength across and height/2 down; 300 by
        // 100 with 5 letters gives 60 by 50.
        LinearGradient gradient = new LinearGradient(0, 0, width / wordLength, height / 2, color(), color(), Shader.TileMode.MIRROR);
        Paint backPaint = new Paint();
        backPaint.setDither(true);
        backPaint.setShader(gradient);
        Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(img).drawRect(0, 0, width, height, backPaint);
        Paint paint = new Paint();
        paint.setDither(true);
        // The integer division happens first: 300 by 100 gives 3, so the size is 60, and a width
        // smaller than the height gives size 0.
        paint.setTextSize(20 * (width / height));
        Random random = new Random(System.currentTimeMillis());
        CharArrayWriter word = new CharArrayWriter();
        char letter;
        answer = "";
        for (int i = 0; i < wordLength; i++)
        {
            // Each character is equally likely to be an uppercase A–Z, a lowercase a–z or a digit
            // 1–9; 0 never appears.
            switch (random.nextInt(3))
            {
                case 0:
                    letter = (char) (65 + random.nextInt(26));
                    break;
                case 1:
                    letter = (char) (97 + random.nextInt(26));
                    break;
                case 2:
                    letter = (char) (49 + random.nextInt(9));
                    break;
                default:
                    letter = ' ';
            }
            word.append(letter);

            answer = answer + letter;

            System.out.println("HERE");
        }

        char[] str = word.toCharArray();


        for (int i = 0; i < str.length; i++)
        {
            // Steps right by 30 minus 3 per letter, plus a random remainder below 65 minus 1.2 per
            // letter. With 5 letters the step is at least 15 and under 74.
            x = (int) (x + (30 - (wordLength * 3))
                    + Math.abs(random.nextInt()) % (65 - (wordLength * 1.2)));
            // Puts the baseline between 50 and 99 pixels from the top.
            int y = 50 + Math.abs(random.nextInt()) % 50;
            Canvas canvas = new Canvas(img);
            // The skew is the difference of two values in [0,1), so it lies in (-1,1); it is reset
            // after drawing so it does not carry over.
            paint.setTextSkewX(random.nextFloat() - random.nextFloat());
            paint.setColor(color());
            canvas.drawText(str, i, 1, x, y, paint);
            paint.setTextSkewX(0);
        }

        return img;
    }
}
