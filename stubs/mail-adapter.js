// Stand-in for the mail service parse-server sends password-reset mails through: each mail is
// written to stubs/mail/<time>-<to>.txt instead of being sent.
const fs = require('fs');
const path = require('path');

const MAIL_DIR = path.join(__dirname, 'mail');

module.exports = {
    sendMail({ to, subject, text }) {
        fs.mkdirSync(MAIL_DIR, { recursive: true });
        const name = `${Date.now()}-${to.replace(/[^\w.@-]/g, '_')}.txt`;
        fs.writeFileSync(path.join(MAIL_DIR, name), `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
        return Promise.resolve();
    },
};
