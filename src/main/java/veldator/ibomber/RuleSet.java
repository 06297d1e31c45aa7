package veldator.ibomber;

// Per-level goal checker; counts matching actors against rules
public final class RuleSet
{
  // Each row: actor state at index 0, allowed actor types from index 2 on
  private final static int[][] RULE_TABLE = new int[][] {
    {0, 5, 0, 1, 2},
    {0, 1, 3, 4, 5},
    {0, 6, 6, 7, 8},
    {2, 10, 2, 1, 4, 3, 6, 5, 7, 22, 25, 24, 23},
    {2, 0, 0},
    {2, 2, 7},
    {2, 3, 14, 15},
    {2, 4, 16, 17},
    {2, 7, 13},
    {2, 8, 12},
    {2, 9, 9, 8},
    {2, 11, 22},
    {2, 12, 25}
  };
  
  // Maps each rule set type to the rows of RULE_TABLE it checks
  private final static int[][] TYPE_TABLE = new int[][] {
    {4, 1}, {5, 1}, {1, 0}, {6, 1}, {7, 0}, {2, 8, 9}, {10, 3}, {1, 3}
  };
  
  public TileRule[] rules = null;
  
  // Constructor
  public RuleSet() {};
  
  // Builds TileRule[] for this ruleset type; counts pre-existing matching actors immediately
  public final void init(int ruleType, Actor[] actors)
  {
    rules = new TileRule[TYPE_TABLE[ruleType].length];
    
    for(int i = 0; i < rules.length; i++)
    {
      rules[i] = new TileRule(this);
      
      rules[i].ruleType = TYPE_TABLE[ruleType][i];
      
      // Count actors that already satisfy this newly created rule
      for(int j = 0; j < actors.length; j++)
      {
        if(rules[i].matches(actors[j]))
        {
          // Marks the actor so that update counts it later; required is the number of actors
          // present at init.
          actors[j].scored = true;
          rules[i].required++;
        }
      }
      // Counting starts at zero, so the level is only done once every marked actor has been
      // counted again through update.
      rules[i].found = 0;
    }
  };
  
  // Counts a marked actor towards every rule it matches and clears its mark
  public final void update(Actor actor)
  {
    if(!actor.scored) return;
    
    for(int i = 0; i < rules.length; i++)
    {
      if(rules[i].matches(actor))
      {
        // The mark is cleared, yet the actor is still counted for every rule that matches it in
        // this call.
        actor.scored = false;
        
        rules[i].found++;
      }
    }
  }
  
  // True only when every rule has found the required count of matching actors
  public final boolean allDone()
  {
    for(int i = 0; i < rules.length; i++)
      if(!rules[i].isSatisfied()) return false;
    return true;
  }
  
  // Package-accessible getter for the static rule table (used by TileRule)
  static int[][] getRuleTable()
  {
    return RULE_TABLE;
  }
}
