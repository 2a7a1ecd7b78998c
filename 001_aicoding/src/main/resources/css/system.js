// Highlights the code blocks of a card once the page has loaded.
document.addEventListener('DOMContentLoaded', function () {
    if (window.Prism) Prism.highlightAll();
});
