/* Stand-in for log4j 1.2's API under oceanic.log4j: only the members the agent calls. */
package oceanic.log4j;

/** The level of an event; the agent's events all carry ALL. */
public class Level {

    public static final Level ALL = new Level();

    private Level() {
    }
}
