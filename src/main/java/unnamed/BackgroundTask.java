package unnamed;

public class BackgroundTask {
    int count;
    String[] names;
    int[] scores;
    int userRank;

    void start(GameScreen screen) {
    }
}
