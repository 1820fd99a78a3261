/*
 * Handles a presenter tag nested inside a presentation tag. Setters collect the presenter's
 * attributes, and doStartTag checks them and registers a Presenter with the enclosing
 * PresentationTag. Image and logo paths are expanded against the page, must exist, and are copied
 * into the presentation's data directory, and the email must pass the extended email validator.
 * Any failed check throws a presentation-specific exception instead of adding the presenter. The
 * tag has no body, and release clears every attribute so a reused handler starts empty.
 */
package coldfusion.tagext.presentation;

import coldfusion.document.presentation.core.PresentationExceptions;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class PresenterTag extends ChildTag {

    private String name;
    private String title;
    private String image;
    private String email;
    private String biography;
    private String logo;

    private PresentationTag presentationTag;

    /**
     * Names PresentationTag as the required ancestor class; setAncestor casts the ancestor it
     * receives to that type so doStartTag can use it.
     */
    public PresenterTag() {
        super(PresentationTag.class);
    }

    protected void setAncestor(Tag ancestor) {
        this.presentationTag = (PresentationTag) ancestor;
    }

    // <editor-fold defaultstate="collapsed" desc="Properties">
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    /**
     * Blank or whitespace-only values are rejected as soon as the attribute is set; whether the
     * file exists is checked later, in doStartTag.
     */
    public void setImage(String image) {
        this.image = image.trim();
        if(this.image.length() == 0){
            throw new PresentationExceptions.InvalidImageException(image);
        }
    }

    public String getEmail() {
        return email;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {

        this.logo = logo.trim();
        if(this.logo.length() == 0){
            throw new PresentationExceptions.InvalidLogoException(logo);
        }
    }

    /**
     * The email is only trimmed here; it is validated in doStartTag, so an invalid address fails
     * when the tag starts.
     */
    public void setEmail(String email) {
        this.email = email.trim();
    }

    // </editor-fold>

    public int doStartTag() throws JspException {

        // Runs before the checks below; release calls onTagEnd as its counterpart.
        onTagStart();

        if (image != null) {
            // The image path is expanded relative to the current page and resolved through the VFS
            // factory before the existence check.
            File imageFile = VFSFileFactory.getFileObject(Utils.expandPath(image, pageContext));
            if (!imageFile.exists()) {
                throw new PresentationExceptions.InvalidImageException(image);
            }
            try {
                // A missing file and a failed copy both raise InvalidImageException with the
                // attribute value, not the expanded path.
                IOUtils.copyFile(imageFile, presentationTag.getDataDirectory());
            } catch (IOException e) {
                throw new PresentationExceptions.InvalidImageException(image);
            }
        }

        if (logo != null) {
            File logoFile = VFSFileFactory.getFileObject(Utils.expandPath(logo, pageContext));
            if (!logoFile.exists()) {
                throw new PresentationExceptions.InvalidLogoException(logo);
            }
            try {
                IOUtils.copyFile(logoFile, presentationTag.getDataDirectory());
            } catch (IOException e) {
                throw new PresentationExceptions.InvalidLogoException(logo);
            }
        }

        if (email != null) {
            try {
                // The validator is looked up by the type name email, and its
                // CFTypeValidationException is replaced by InvalidEmailException.
                CFTypeValidatorFactory.getExtendedValidator("email").validate(email);
            } catch (CFTypeValidationException e) {
                throw new PresentationExceptions.InvalidEmailException(email);
            }
        }

        // The Presenter keeps the attribute strings as given, not the expanded paths or the copies
        // in the data directory.
        presentationTag.addPresenter(new Presenter(name, title, image, email, biography, logo));

        // Presenter tags carry no body content; everything comes from attributes.
        return SKIP_BODY;
    }

    @Override
    public void release() {
        // Every field is reset because JSP containers may reuse a tag handler instance for later
        // tags.
        name = null;
        title = null;
        image = null;
        email = null;
        biography = null;
        logo = null;

        super.release();

        onTagEnd();
    }

    /**
     * Holds one presenter's attributes, as handed to PresentationTag; fields have only getters,
     * and any field may be null when its attribute was not set.
     */
    public static class Presenter {

        private String name;
        private String title;
        private String image;
        private String email;
        private String biography;
        private String logo;

        public Presenter(String name, String title, String image, String email, String biography, String logo) {
            this.name = name;
            this.title = title;
            this.image = image;
            this.email = email;
            this.biography = biography;
            this.logo = logo;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public String getEmail() {
            return email;
        }

        public String getBiography() {
            return biography;
        }

        public String getLogo() {
            return logo;
        }
    }
}
