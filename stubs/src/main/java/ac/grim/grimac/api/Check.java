package ac.grim.grimac.api;

/** Stand-in for one of Grim's checks of a player, with its violations. */
public final class Check {
    private final String name;
    private double violations;

    Check(String name) {
        this.name = name;
    }

    public String getCheckName() {
        return name;
    }

    public String getDescription() {
        return "Checks for " + name;
    }

    public double getViolations() {
        return violations;
    }

    public void setViolations(double violations) {
        this.violations = violations;
    }
}
