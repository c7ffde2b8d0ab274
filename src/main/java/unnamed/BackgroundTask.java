package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online worker: one exchange with the score service (the app property Online-URL) on its
 * own thread. It sends the mode, the player's name and password (the login form's fields), the
 * category and, while a submit is pending, the player's score (the sum of the best level
 * scores). It keeps the answer's ranking here (the screen's lastRanking), the status and the names
 * of the players in the screen, then moves on from the connect screen (23) to the screen the
 * caller set with showConnectScreen(next, onError): next on success, onError when the exchange failed
 * or the service refused it.
 */
public class BackgroundTask implements Runnable {
    int count;
    String[] names;
    int[] scores;
    int userRank;
    /** The ranking's category: the slot confirmed on screen 32; 9 is in every mode's list. */
    int category = 9;
    GameScreen screen;

    void start(GameScreen screen) {
        this.screen = screen;
        // Locked before the thread starts, so the main menu drops Online from the very next frame.
        screen.locked = true;
        new Thread(this).start();
    }

    public void run() {
        GameScreen s = screen;
        // The pending flag and the score are read once, before sending. -1 goes as the score when
        // nothing is submitted.
        boolean submit = s.submitPending;
        int score = submit ? s.sumBestScores() : -1;
        String[] lines = null;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(AppHolder.midlet.getAppProperty("Online-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.openOutputStream();
            // Five lines, each ended by '\n': mode, name, password, category and score.
            out.write((s.getMode() + "\n" + new String(s.inputText) + "\n" + new String(s.passwordText) + "\n"
                    + category + "\n" + score + "\n").getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    bytes.write(b);
                }
                in.close();
                lines = split(new String(bytes.toByteArray(), "UTF-8"));
            }
        } catch (Exception e) {
            // no answer: lines stays null
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        boolean ok = false;
        // The screen is the lock the frame loop holds while it updates, so a frame never sees half
        // of an answer stored.
        synchronized (s) {
            if (lines == null) {
                s.statusCode = -1;
                s.statusText = null;
            } else {
                s.statusCode = Integer.parseInt(lines[0]);
                s.statusText = lines[1].toCharArray();
                ok = s.statusCode > 0;
            }
            if (ok) {
                int lineIndex = 2;
                // After the status come the entry count, then a name and a score per entry, the
                // user's rank, the player count and the player names.
                count = Integer.parseInt(lines[lineIndex++]);
                names = new String[count];
                scores = new int[count];
                for (int i = 0; i < count; i++) {
                    names[i] = lines[lineIndex++];
                    scores[i] = Integer.parseInt(lines[lineIndex++]);
                }
                userRank = Integer.parseInt(lines[lineIndex++]);
                String[] players = new String[Integer.parseInt(lines[lineIndex++])];
                for (int i = 0; i < players.length; i++) {
                    players[i] = lines[lineIndex++];
                }
                BaseCanvas.entryNames = players;
                s.lastRanking = this;
                // Only an accepted exchange clears the pending score, so a score that failed to go
                // is sent again with the next exchange.
                if (submit) {
                    s.submitPending = false;
                }
            }
            s.locked = false;
            // a cancelled connect screen has already moved on
            if (s.screenId == 23) {
                s.showScreen(ok ? s.arraySize : s.dialogTimer);
            }
        }
    }

    /** The answer's lines, without their line ends. */
    static String[] split(String text) {
        // Only text ended by '\n' counts as a line. Whatever follows the last '\n' is dropped.
        int lineCount = 0;
        for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
            lineCount++;
        }
        String[] lines = new String[lineCount];
        int start = 0;
        for (int i = 0; i < lineCount; i++) {
            int end = text.indexOf('\n', start);
            lines[i] = text.substring(start, end);
            start = end + 1;
        }
        return lines;
    }
}
