package unnamed;

/**
 * Held by GameCanvas's cheatTable and cheatRoute fields, which nothing reads; cheats are matched
 * through GameCanvas's cheatCodes.
 */
public class CheatTable {
}
