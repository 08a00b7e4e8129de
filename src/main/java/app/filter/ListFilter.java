package app.filter;

import java.util.List;

public interface ListFilter {

    List filter(List items);
}
