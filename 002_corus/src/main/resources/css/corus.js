// Highlights the code blocks of a card once the page has loaded.
document.addEventListener('DOMContentLoaded', function () {
    if (window.Prism) Prism.highlightAll();
});

// The n-th "copy" link copies the text of the n-th code block of the page.
function copyCode(n) {
    var blocks = document.querySelectorAll('pre');
    if (n < blocks.length) navigator.clipboard.writeText(blocks[n].innerText);
    return false;
}
