/**
 * Holds four integer combat stats (health, energy, attack and defense) behind plain getters and
 * setters. The copy constructor reads another instance through its getters. The two-argument
 * constructor sets attack and defense and zeroes health and energy.
 */
public class Attributes
{
  private int health;
  private int energy;
  private int attack;
  private int defense;

  /**
   * The argument must be non-null. All four values are primitives copied once, so later changes to
   * the source do not affect this copy.
   */
  public Attributes(Attributes a)
  {
    this.attack = a.getAttack();
    this.defense = a.getDefense();
    this.health = a.getHealth();
    this.energy = a.getEnergy();
  }
  public Attributes(int att, int def) {
    this.attack = att;
    this.defense = def;
    this.health = 0;
    this.energy = 0;
  }
  public Attributes() {
  }
  public int getHealth() {
    return this.health;
  }
  public int getEnergy() {
    return this.energy;
  }
  public int getAttack() {
    return this.attack;
  }
  public int getDefense() {
    return this.defense;
  }
  public void setHealth(int health) {
    this.health = health;
  }
  public void setEnergy(int energy) {
    this.energy = energy;
  }
  public void setAttack(int attack) {
    this.attack = attack;
  }
  public void setDefense(int defense) {
    this.defense = defense;
  }
}
