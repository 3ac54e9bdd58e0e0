// Stand-in for a Jira API (com.atlassian.jira...): written from the app's calls only.
package com.atlassian.jira.datetime;

import java.util.Date;

public interface DateTimeFormatter {
    DateTimeFormatter withStyle(DateTimeStyle style);

    DateTimeFormatter forLoggedInUser();

    String format(Date date);

    Date parse(String text);
}
