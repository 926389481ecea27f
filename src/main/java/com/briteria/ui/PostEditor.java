/*
 * Lets the user write one post, prefilled from collected items, and publish it to a chosen blog.
 * Given items, the constructor has fill() turn texts and URLs into body text and file lists into
 * attachments. publish() reads the fields on the event thread; a SwingWorker then uploads the
 * attachments where the platform allows, adds a link for each, and sends the post, and finished()
 * reports the outcome and closes the window on success.
 */
package com.briteria.ui;

import com.briteria.BriteriaApp;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.publishing.BlogPlatforms;
import com.briteria.publishing.BlogUtil;
import com.briteria.publishing.SmartBlogApi;
import com.briteria.publishing.xmlrpc.BlogOperations;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Writes one post and publishes it to a configured blog.
 */
public class PostEditor extends JFrame {
  private ResourceBundle strings = UIUtils.getStringsBundle();

  private JComboBox blogCombo;

  private JTextField titleField;

  private JTextArea textArea;

  private JLabel filesLabel;

  private JButton publishButton;

  /**
   * The attached files, uploaded at publish where the blog allows it.
   */
  private Vector files = new Vector();

  /**
   * @param items the collected items (String, URL or List of File), copied; null for an empty
   *          post
   */
  public PostEditor(List items) {
    super(UIUtils.getStringsBundle().getString("editor_title"));
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // The combo gets its own copy of the blog list, so blogs added later do not show in an open
    // editor; with no blogs its selection is null and publish() stops with an error.
    blogCombo = new JComboBox(new Vector(BriteriaApp.getBlogs()));
    titleField = new JTextField(40);
    textArea = new JTextArea(15, 50);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    filesLabel = new JLabel(" ");
    publishButton = new JButton(strings.getString("editor_publish"));
    publishButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        publish();
      }
    });

    JPanel labels = new JPanel(new GridLayout(2, 1, 4, 4));
    labels.add(new JLabel(strings.getString("editor_blog")));
    labels.add(new JLabel(strings.getString("editor_post_title")));
    JPanel fields = new JPanel(new GridLayout(2, 1, 4, 4));
    fields.add(blogCombo);
    fields.add(titleField);
    JPanel top = new JPanel(new BorderLayout(6, 0));
    top.add(labels, BorderLayout.WEST);
    top.add(fields, BorderLayout.CENTER);

    JPanel bottom = new JPanel(new BorderLayout(6, 0));
    bottom.add(filesLabel, BorderLayout.CENTER);
    bottom.add(publishButton, BorderLayout.EAST);

    JPanel content = new JPanel(new BorderLayout(6, 6));
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(top, BorderLayout.NORTH);
    content.add(new JScrollPane(textArea), BorderLayout.CENTER);
    content.add(bottom, BorderLayout.SOUTH);
    setContentPane(content);

    // The items are copied before fill() walks them, so changes to the caller's list cannot
    // disturb the walk.
    if (items != null)
      fill(new Vector(items));

    pack();
    setLocationRelativeTo(null);
  }

  private void fill(List items) {
    StringBuffer text = new StringBuffer();
    for (Iterator i = items.iterator(); i.hasNext();) {
      Object item = i.next();
      // A List item is a dropped file list: only its File elements become attachments, and it adds
      // no text.
      if (item instanceof List) {
        for (Iterator j = ((List) item).iterator(); j.hasNext();) {
          Object file = j.next();
          if (file instanceof File)
            files.add(file);
        }
        continue;
      }
      if (item == null)
        continue;
      if (text.length() > 0)
        text.append("\n");
      if (item instanceof URL)
        text.append("<a href=\"" + item + "\">" + item + "</a>");
      else
        text.append(item.toString());
    }
    textArea.setText(text.toString());

    // The label stays blank unless files were attached; with a.png and b.txt it shows the
    // attachments string followed by " a.png, b.txt".
    if (files.size() > 0) {
      StringBuffer names = new StringBuffer(strings.getString("editor_attachments"));
      for (int i = 0; i < files.size(); i++)
        names.append(i == 0 ? " " : ", ").append(((File) files.get(i)).getName());
      filesLabel.setText(names.toString());
    }
  }

  private void publish() {
    final Blog blog = (Blog) blogCombo.getSelectedItem();
    if (blog == null) {
      UIUtils.showError(this, strings.getString("editor_no_blog"));
      return;
    }
    // Title, text and attachments are read here on the event thread, so construct() touches no
    // Swing component and later edits in the window do not change the post being sent.
    final String title = titleField.getText();
    final String text = textArea.getText();
    final List attachments = new Vector(files);

    // The button stays disabled and the wait cursor stays on until finished() runs, so a second
    // publish cannot start meanwhile.
    publishButton.setEnabled(false);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    new SwingWorker() {
      // error and filesLeftOut carry the outcome from construct() to finished(), which runs only
      // after construct() has returned.
      private Exception error;

      private boolean filesLeftOut;

      public Object construct() {
        try {
          SmartBlogApi api = new SmartBlogApi(blog.getPlatform(), new URL(blog.getEndpoint()));
          StringBuffer content = new StringBuffer(text);
          if (attachments.size() > 0) {
            // Uploads run one by one before the post is sent; any failure jumps to the catch, so
            // no post is made.
            if (BlogPlatforms.supportsFileUploads(blog.getPlatform())) {
              for (Iterator i = attachments.iterator(); i.hasNext();) {
                File file = (File) i.next();
                BlogOperations.MediaObjectInfo info = new BlogOperations.MediaObjectInfo();
                info.name = file.getName();
                // The content type is guessed from the file name; an unknown extension falls back
                // to application/octet-stream.
                info.type = URLConnection.guessContentTypeFromName(file.getName());
                if (info.type == null)
                  info.type = "application/octet-stream";
                info.bits = Files.readAllBytes(file.toPath());
                String url = api.NewMediaObject(blog.getBlogId(), blog.getUsername(),
                    blog.getPassword(), info);
                if (content.length() > 0)
                  content.append("\n");
                // Each upload adds, on its own line, a link to the URL the server returned,
                // labelled with the file name.
                content.append("<a href=\"" + url + "\">" + info.name + "</a>");
              }
            }
            else {
              // The post is still published without the files; finished() then adds a note to the
              // success message.
              filesLeftOut = true;
            }
          }
          BlogPost post = new BlogPost();
          post.setTitle(title);
          // nl2br keeps each newline and puts <br /> before it, so a, newline, b is sent as a<br
          // />, newline, b.
          post.setContent(BlogUtil.nl2br(content.toString()));
          post.setAuthor(blog.getUsername());
          post.setDateCreated(new Date());
          api.NewPost(blog.getBlogId(), blog.getUsername(), blog.getPassword(), post, true);
        } catch (Exception e) {
          // Any exception, from reading a file, uploading or posting, is kept for finished() to
          // show.
          error = e;
        }
        return null;
      }

      public void finished() {
        setCursor(Cursor.getDefaultCursor());
        publishButton.setEnabled(true);
        if (error != null) {
          // An exception without a message is shown by its string form instead.
          UIUtils.showError(PostEditor.this,
              error.getMessage() != null ? error.getMessage() : error.toString());
          return;
        }
        String message = strings.getString("editor_published");
        if (filesLeftOut)
          message += "\n" + strings.getString("editor_files_left_out");
        JOptionPane.showMessageDialog(PostEditor.this, message);
        // The editor closes only on success; after an error it stays open with its contents for
        // another try.
        dispose();
      }
    }.start();
  }
}
