package unnamed;

/**
 * One statement: an equation of an {@link EquationSystem} or an instruction of a synthetic body.
 */
public interface Statement {
}
