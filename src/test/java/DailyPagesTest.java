import org.junit.Test;

/** The daily menu's chart, high scores, today's result and ratings pages, each left by Back. */
public class DailyPagesTest
{
	@Test
	public void eachPageOpensAndGoesBack() throws Exception
	{
		Handset.toMainMenu();
		Handset.toDailyList();
		Handset.command(5);
		Handset.toScreen(2);
		int[] pages = {0, 7, 24, 6, 21};
		for(int slot = 1; slot < pages.length; slot++)
		{
			Handset.choose(slot);
			Handset.toScreen(pages[slot]);
			Handset.waitFor("a painted frame", () -> ((Integer) Handset.get(DCHead.class, Handset.app, "animTick")) > 200);
			Handset.command(5);
			Handset.toScreen(2);
		}
	}
}
