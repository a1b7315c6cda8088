package JalriTor;

// Thrown when the goal of a trick mode level is met
public class GoalReachedException extends Exception {
}
