/**
 * The settings object that MainCanvas.createSettings hands out. The game keeps its settings in its
 * own record, so no member of it is needed.
 */
public final class Cfg
{
}
