import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void startReachesMainMenu() throws Exception {
		GameDriver.bootToMenu(false);
		assertEquals(3, GameDriver.screen());
	}
}
