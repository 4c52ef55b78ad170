package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's mediarouter MediaRouteSelector (not served here): the route
 * categories a cast button looks for.
 */
public final class MediaRouteSelector
{
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public static final class Builder
    {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            // Keeps duplicates and nulls, unlike the library, which skips duplicates and rejects
            // null.
            categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
