package veldator.ibomber;

// A single win-condition rule; tracks how many required actors matched the rule definition.
public final class TileRule
{
  int ruleType = -1;
  int required = 0;
  int found = 0;
  
  public TileRule(RuleSet outer) {};
  
  // Returns true if the actor matches this rule's state and type criteria
  public final boolean matches(Actor actor)
  {
    // A rule with type -1 matches nothing.
    if(actor == null || !actor.active || ruleType == -1) return false;
  
    if(actor.getState() == RuleSet.getRuleTable()[ruleType][0])
    {
      // A -1 at index 2 means any actor in the right state matches.
      if(RuleSet.getRuleTable()[ruleType][2] == -1) return true;
        
      int size = RuleSet.getRuleTable()[ruleType].length - 2;
      
      // Check if the actor's type matches any allowed type for this rule
      for(int i = 0; i < size; i++)
        if(actor.getType() == RuleSet.getRuleTable()[ruleType][i + 2]) return true;
    }
    return false;
  }
  
  // True when all required actors have been found (rule condition is met)
  public final boolean isSatisfied()
  {
    if(found == required) return true;
    else return false;
  }
}
