/*
 * Window for editing the blog list that BriteriaApp holds. Adding asks for an address and
 * credentials, then in a SwingWorker discovers the platform and endpoint through BlogUtil, fetches
 * the account's blogs and turns each into a Blog; finished adds them through BriteriaApp.addBlog
 * or reports an error, an unsupported platform or an empty account. Remove deletes the selected
 * blog through BriteriaApp.removeBlog. After each change refreshList reloads the list from
 * BriteriaApp.getBlogs.
 */
package com.briteria.ui;

import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.xmlrpc.BlogInfo;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Lists the configured blogs; adds the blogs of an account and removes blogs.
 */
public class BlogManager extends JFrame {
  private ResourceBundle strings = UIUtils.getStringsBundle();

  private JList blogList;

  /**
   * Kept as a field so addBlogs can disable it while a lookup runs, so no second lookup starts
   * from it meanwhile.
   */
  private JButton addButton;

  public BlogManager() {
    super(UIUtils.getStringsBundle().getString("manager_title"));

    blogList = new JList();
    blogList.setVisibleRowCount(8);

    addButton = new JButton(strings.getString("manager_add"));
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addBlogs();
      }
    });
    JButton removeButton = new JButton(strings.getString("manager_remove"));
    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Blog blog = (Blog) blogList.getSelectedValue();
        // With nothing selected the click does nothing.
        if (blog != null) {
          BriteriaApp.removeBlog(blog);
          refreshList();
        }
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(addButton);
    buttons.add(removeButton);

    JPanel content = new JPanel(new BorderLayout(6, 6));
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(new JScrollPane(blogList), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    refreshList();
    setSize(350, 250);
    setLocationRelativeTo(null);
  }

  void refreshList() {
    // Copies the blogs into a new Vector, so the list shows a snapshot until the next refresh.
    blogList.setListData(new Vector(BriteriaApp.getBlogs()));
  }

  private void addBlogs() {
    JTextField urlField = new JTextField(30);
    JTextField userField = new JTextField(30);
    JPasswordField passwordField = new JPasswordField(30);
    JPanel labels = new JPanel(new GridLayout(3, 1, 4, 4));
    labels.add(new JLabel(strings.getString("manager_url")));
    labels.add(new JLabel(strings.getString("manager_user")));
    labels.add(new JLabel(strings.getString("manager_password")));
    JPanel fields = new JPanel(new GridLayout(3, 1, 4, 4));
    fields.add(urlField);
    fields.add(userField);
    fields.add(passwordField);
    JPanel panel = new JPanel(new BorderLayout(6, 0));
    panel.add(labels, BorderLayout.WEST);
    panel.add(fields, BorderLayout.CENTER);
    int answer = JOptionPane.showConfirmDialog(this, panel, strings.getString("manager_add_title"),
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    String address = urlField.getText().trim();
    // Cancel, closing the dialog, or a blank address ends here with nothing added.
    if (answer != JOptionPane.OK_OPTION || address.length() == 0)
      return;
    if (address.indexOf("://") < 0)
      address = "http://" + address;

    addBlogs(address, userField.getText(), new String(passwordField.getPassword()));
  }

  /**
   * Discovers the blog's platform and adds the account's blogs that its server lists.
   */
  void addBlogs(final String url, final String user, final String password) {
    // Disabled with a wait cursor until finished restores both, on success and on error alike.
    addButton.setEnabled(false);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    new SwingWorker() {
      private Exception error;

      private Vector found;

      public Object construct() {
        try {
          // result[0] holds the platform as an Integer and result[2] the discovered endpoint; when
          // that is null, the platform's default endpoint path on the entered URL is used.
          Object[] result = BlogUtil.discoverBlogPlatform(url);
          int platform = ((Integer) result[0]).intValue();
          String endpoint = result[2] != null ? (String) result[2]
              : BlogPlatforms.getDefaultEndpointPath(platform, new URL(url));
          List infos = BlogUtil.getUsersBlogs(platform, new URL(endpoint), user, password);
          // A null list leaves found null, which finished reports as an unsupported platform.
          if (infos == null)
            return null;
          found = new Vector();
          for (Iterator i = infos.iterator(); i.hasNext();) {
            BlogInfo info = (BlogInfo) i.next();
            Blog blog = new Blog();
            blog.setName(info.name);
            blog.setUrl(info.url);
            blog.setBlogId(info.id);
            blog.setPlatform(platform);
            blog.setEndpoint(endpoint);
            blog.setUsername(user);
            blog.setPassword(password);
            // Every blog of the account gets the same platform, endpoint and credentials; a null
            // time zone makes the Timezone preference apply.
            blog.setTimeZone(null);
            found.add(blog);
          }
        } catch (Exception e) {
          // Any failure, including a malformed URL or an unexpected discovery result, is kept and
          // reported by finished instead.
          error = e;
        }
        return null;
      }

      public void finished() {
        setCursor(Cursor.getDefaultCursor());
        addButton.setEnabled(true);
        if (error != null) {
          // Falls back to toString when the exception carries no message.
          UIUtils.showError(BlogManager.this,
              error.getMessage() != null ? error.getMessage() : error.toString());
        }
        else if (found == null) {
          UIUtils.showError(BlogManager.this, strings.getString("manager_not_supported"));
        }
        else {
          // Each addBlog saves blogs.xml and updates the new-post actions, so three found blogs
          // mean three saves.
          for (Iterator i = found.iterator(); i.hasNext();)
            BriteriaApp.addBlog((Blog) i.next());
          refreshList();
          // An account with no blogs still arrives here with an empty list and gets its own
          // message.
          if (found.size() == 0)
            JOptionPane.showMessageDialog(BlogManager.this, strings.getString("manager_no_blogs"));
        }
      }
    }.start();
  }
}
