package mvx.runtime;

/**
 * A search concept of a program's main table: the concept id (LKCONI), its
 * name (LKTX15), message id (LKMSID), role (LKROLL), priority (LKPRIO) and
 * field type (LKFLDT).
 */
public class SearchConcept
{
  private String id = "";
  private String name = "";
  private String msgId = "";
  private String role = "";
  private String type = "";
  private int priority = 0;

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getMsgId()
  {
    return msgId;
  }

  public void setMsgId(String msgId)
  {
    this.msgId = msgId;
  }

  public String getRole()
  {
    return role;
  }

  public void setRole(String role)
  {
    this.role = role;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public int getPriority()
  {
    return priority;
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }
}
