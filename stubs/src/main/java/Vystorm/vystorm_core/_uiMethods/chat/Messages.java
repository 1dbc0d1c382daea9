/* Stand-in for Vystorm Core, a small working replacement for VystormVeins here; not the real Core. */
package Vystorm.vystorm_core._uiMethods.chat;

public final class Messages {
    private final ChatActionsInterface chat = new ChatActionsInterface();

    public ChatActionsInterface chat() { return chat; }
}
