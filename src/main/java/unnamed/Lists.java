package unnamed;

import java.util.Collections;
import java.util.List;

public final class Lists {
    public static final List<Object> EMPTY = Collections.emptyList();

    private Lists() {
    }
}
