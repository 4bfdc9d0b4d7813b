/**
 * Holds a score and its time in minutes and seconds, each starting at zero; the constructor leaves
 * them untouched.
 */
public final class ScoreRecord {
	public int score = 0;
	public int minutes = 0;
	public int seconds = 0;

	public ScoreRecord(BoxPushCanvas app) {
	}
}
