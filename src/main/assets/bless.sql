INSERT INTO bless (book, chapter, verse, sent) VALUES (40, 6, '24', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (40, 6, '25', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (40, 6, '26', 0);
