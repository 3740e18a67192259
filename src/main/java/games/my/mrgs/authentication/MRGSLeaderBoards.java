package games.my.mrgs.authentication;

/**
 * Leaderboards of a games service.
 */
public interface MRGSLeaderBoards {
}
