package lanbenor.opcode8085;

import org.junit.Test;

/**
 * The start: launches MainActivity as Android would (create, start, resume), taps the permission
 * button and allows the request as a user would, then prints what the screen shows. Run it with
 * the README's start command; `mvn test` leaves it out.
 */
public class Start extends AppTest {

    @Test
    public void start() {
        MainActivity main = startMain();
        System.out.print("== dialog\n" + dialogText());
        dialog().dismiss();
        main.findViewById(R.id.permission_main).performClick();
        allow(main, 11);
        System.out.print("== main screen\n" + text(main.getWindow().getDecorView()));
    }
}
